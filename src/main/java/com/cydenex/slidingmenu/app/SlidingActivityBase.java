/*
 * Declares what an activity hosting a SlidingMenu must offer: setting the menu view from a view, a
 * view with layout params or a layout id, reaching the menu widget, and switching between content,
 * left menu and right menu.
 */
package com.cydenex.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.cydenex.slidingmenu.SlidingMenu;

public interface SlidingActivityBase {

	/**
	 * 设置菜单界面显示
	 */
	void setBehindContentView(View v);

	/**
	 * 设置菜单界面显示
	 */
	void setBehindContentView(View v, ViewGroup.LayoutParams params);

	/**
	 * 设置菜单界面显示
	 */
	void setBehindContentView(int id);

	/**
	 * 获取SlidingMenu控件
	 */
	SlidingMenu getSlidingMenu();

	/**
	 * 切换SlidingMenu显示/隐藏
	 */
	void toggle();

	/**
	 * 显示主界面内容
	 */
	void showContent();

	/**
	 * 显示slidingMenu左边菜单栏
	 */
	void showMenu();

	/**
	 * 显示slidingMenu右边菜单栏
	 */
	void showSecondaryMenu();

	/**
	 * 是否启用ActionBar滑动
	 */
	void setSlidingActionBarEnabled(boolean b);

}
