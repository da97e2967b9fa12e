package media.itsme.common.widget.view.recyclerview;

/**
 * 一次拖动结束时的滚动方向: UP 为内容向上滚(往下看), DOWN 为内容向下滚(回到上面), STOP 为没有滚动.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
