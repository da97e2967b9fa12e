// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, not served by any registry here). No native
// code is loaded: IjkMediaPlayer hands on to android.media.MediaPlayer, which does the work.
package tv.danmaku.ijk.media.player;

/** Loads ijkplayer's native libraries; the app passes null (the default loader). */
public interface IjkLibLoader {
}
