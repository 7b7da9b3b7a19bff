package jp.jalbenor.members;

/** アプリの状態 */
public enum ApplicationState {
    /** 画面が一つもない */
    NO_ACTIVITY,
    /** 前面にある */
    FOREGROUND,
    /** 背面にある */
    BACKGROUND,
    /** 背面から前面に戻った */
    RETURNED_TO_FOREGROUND
}
