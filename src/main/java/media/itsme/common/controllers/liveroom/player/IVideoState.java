/*
 * Empty class: it declares the type IVideoState and no members.
 */
package media.itsme.common.controllers.liveroom.player;

public class IVideoState {
}
