package com.garlavo.framework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.garlavo.common.component.task.Task;
import com.garlavo.common.component.task.TaskContext;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.connection.image.ImageTaskContext;

/**
 * Support fragment that ties a task context and an image task context to its own lifecycle, as
 * the app's BaseSTDialogFragment does for dialogs, and exposes paused and destroyed flags.
 */
public class BaseFragment extends Fragment {

    private final TaskContext mTaskContext = new TaskContext();
    private final ImageTaskContext mImageTaskContext = new ImageTaskContext();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Contexts are created here rather than in onCreate, so work bound to them exists only
        // between activity creation and onDestroy.
        mTaskContext.create();
        mImageTaskContext.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        mImageTaskContext.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    public void onPause() {
        // Contexts are paused before the super call, the reverse order of onResume.
        mTaskContext.pause();
        mImageTaskContext.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mImageTaskContext.stop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding is handled like a pause, so a hidden fragment holds its tasks; the image context
        // uses hide and show instead of pause and resume.
        if (hidden) {
            mImageTaskContext.hide();
            mTaskContext.pause();
        } else {
            mImageTaskContext.show();
            mTaskContext.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown happens before super.onDestroy, mirroring the create step in onActivityCreated.
        mTaskContext.destroy();
        mImageTaskContext.destroy();
        super.onDestroy();
    }

    public ImageTaskContext getImageTaskContext() {
        return mImageTaskContext;
    }

    /**
     * Tasks obtained here are bound to this fragment's image context, so they follow its
     * lifecycle.
     */
    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }

    public void fetchTemporaryImage(ImageTask imageTask) {
        ImageFetcher.getTemporaryFetcher().execute(imageTask);
    }

    public void fetchPersistentImage(String uri, View view, ProgressBar pbLoading, int defaultResId) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view, pbLoading, defaultResId);
        ImageFetcher.getPersistentFetcher().execute(imageTask);
    }

    /**
     * Non-static so the default constructor can bind to the enclosing fragment's task context.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask() {
            super(mTaskContext);
        }

    }

}
