package com.melviria;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// A node of RBAssets's tree: a folder, or a file inside a zip (the APK's assets/ or a pack).
public class Asset {
	private static final String asset_root = "assets/";
	private String path;
	private boolean in_apk;
	private ZipEntry entry = null;
	private ZipFile zip = null;
	private TreeMap<String, Asset> children = new TreeMap<>();

	public Asset(String _path, boolean _in_apk) {
		path = _path;
		in_apk = _in_apk;
	}

	public Asset(ZipEntry _entry, ZipFile _zip, boolean _in_apk) {
		String name = _entry.getName();
		if (_in_apk) name = name.substring(asset_root.length());
		if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
		path = name;
		in_apk = _in_apk;
		entry = _entry;
		zip = _zip;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public void attach(Asset _child) {
		children.put(_child.getName(), _child);
	}

	public Asset get(String _name) {
		return children.get(_name);
	}

	public String[] list() {
		return children.keySet().toArray(new String[0]);
	}

	// Reads the bytes of a file asset from its zip.
	public static class Reader {
		private Asset asset;

		public Reader(Asset _asset) {
			asset = _asset;
		}

		public byte[] read() throws IOException {
			try (InputStream in = asset.zip.getInputStream(asset.entry)) {
				return in.readAllBytes();
			}
		}
	}
}
