package data;

import yo.skyeraser.mp.core.PhotoData;

/** The activity that holds the photo the editor's screens work on. */
public interface SkyEraserDataHolder {
    interface PhotoDataCallback {
        void onPhotoData(PhotoData photoData);
    }

    PhotoData getPhotoData();

    /** Loads the photo when it is not there yet (and loadPhoto is set), then calls back. */
    void requestPhotoData(int position, boolean loadPhoto, PhotoDataCallback callback);
}
