package com.priratra.model;

@SuppressWarnings("unused")
public class Bounds {
	
	public Bounds(int left, int top, int right, int bottom, int centerX, int centerY, int width, int height) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.height = height;
		this.width = width;
		this.centerX = centerX;
		this.centerY = centerY; 
	}
	
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int width;
	private int height;
	private int centerX;
	private int centerY;
	
	public int getLeft() {
		return left;
	}

	/**
	 * Changing an edge here does not update width, height or the centre to match.
	 */
	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public int getCenterY() {
		return centerY;
	}

	public int getHeight() {
		return height;
	}
}
