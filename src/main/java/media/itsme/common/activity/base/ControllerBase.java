/*
 * Controllers form a tree whose roots the activity holds. internal_gc walks it depth-first, so
 * each child's gc runs before its parent's.
 */
package media.itsme.common.activity.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 子Controller基类: 页面内一块功能及其关联view。由Activity创建的Controller挂到Activity上,
 * 由其它Controller创建的挂到父Controller上; Activity销毁(或移除)时逐级回收, 先子后父。
 */
public class ControllerBase {

	private List<ControllerBase> _children;

	public ControllerBase(ActivityBase activity) {
		if (activity != null) {
			activity.addActivityController(this);
		}
	}

	public ControllerBase(ControllerBase parent) {
		if (parent != null) {
			// The list is created with the first child. A null parent or activity leaves the
			// controller attached to nothing.
			if (parent._children == null) {
				parent._children = new ArrayList<>();
			}
			parent._children.add(this);
		}
	}

	/** 子类在这里释放view、监听与数据 */
	protected void gc() {
	}

	/** 回收: 先回收子Controller, 再回收自己 */
	void internal_gc() {
		if (_children != null) {
			List<ControllerBase> children = _children;
			// Detached before the walk, so a second internal_gc on this controller reaches no
			// children.
			_children = null;
			for (ControllerBase child : children) {
				child.internal_gc();
			}
		}
		gc();
	}
}
