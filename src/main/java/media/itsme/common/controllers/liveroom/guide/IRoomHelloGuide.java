/*
 * Two-method contract that room controllers implement to show and hide a hello guide.
 */
package media.itsme.common.controllers.liveroom.guide;

public interface IRoomHelloGuide {
	void sayHello();
	void hideHello();
}
