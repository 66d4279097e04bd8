/*
 * Plain data holder for one vault entry, filled in one call by the constructor and read directly
 * through its public fields.
 */
package com.calculator.vault;

/**
 * One entry of the calculator vault: a file or a folder under files/locker1762.
 */
public class FileItem {

	public String path;
	public boolean isFile;
	public String name;
	/** Whether a thumbnail can be drawn from the file (images and videos). */
	public boolean canView;
	/** One of the AppConstants item types. */
	public int type;

	public FileItem(String path, boolean isFile, String name, boolean canView, int type) {
		this.path = path;
		this.isFile = isFile;
		this.name = name;
		this.canView = canView;
		this.type = type;
	}
}
