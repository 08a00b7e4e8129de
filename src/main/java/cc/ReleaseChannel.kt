/*
 * Release channels. AppComponents maps HUAWEI and APPBAZAR to their stores and the others to
 * Google Play.
 */
package cc

enum class ReleaseChannel {
    PLAY_STORE,
    BETA,
    HUAWEI,
    APPBAZAR
}
