package com.brarevex;

/**
 * A tab of MainActivity's pager.
 */
public interface IBaseFragment {
	public void onUpdate();

	public void onReset();
}
