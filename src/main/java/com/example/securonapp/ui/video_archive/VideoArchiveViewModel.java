/*
 * Holds a single LiveData string that is set once in the constructor; getText returns it typed as
 * LiveData, which has no public setters.
 */
package com.example.securonapp.ui.video_archive;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class VideoArchiveViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public VideoArchiveViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
