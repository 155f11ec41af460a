package ralrarex.android.host;

/**
 * GameHost: ゲームを動かす側 (IApplication.getHost が返す)。
 */
public interface GameHost {
}
