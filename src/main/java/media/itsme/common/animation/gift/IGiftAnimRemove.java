/*
 * Callback a gift view uses to ask its owner for removal.
 */
package media.itsme.common.animation.gift;

public interface IGiftAnimRemove{
   void remove();//动画结束后，将礼物视图移除
}
