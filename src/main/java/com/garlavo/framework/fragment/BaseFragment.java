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

    /**
     * Both flags start true, so before onActivityCreated and onResume the fragment reports itself
     * as destroyed and paused.
     */
    private boolean mPaused = true;
    private boolean mDestroyed = true;
    private final TaskContext mTaskContext = new TaskContext();
    private final ImageTaskContext mImageTaskContext = new ImageTaskContext();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDestroyed = false;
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
        mPaused = false;
        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    public void onPause() {
        // Contexts are paused before the flag changes and before the super call, the reverse order
        // of onResume.
        mTaskContext.pause();
        mImageTaskContext.pause();
        mPaused = true;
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
            mPaused = true;
        } else {
            mImageTaskContext.show();
            mTaskContext.resume();
            mPaused = false;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown happens before super.onDestroy, mirroring the create step in onActivityCreated.
        mTaskContext.destroy();
        mImageTaskContext.destroy();
        mDestroyed = true;
        super.onDestroy();
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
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

    public void fetchThemedImage(ImageTask imageTask) {
        ImageFetcher.getThemedFetcher().execute(imageTask);
    }

    /**
     * These overloads build a task on this fragment's image context; the three fetch families
     * differ only in which shared ImageFetcher runs it.
     */
    public void fetchThemedImage(String uri, View view) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view);
        fetchThemedImage(imageTask);
    }

    public void fetchThemedImage(String uri, View view, ProgressBar pbLoading, int defaultResId) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view, pbLoading, defaultResId);
        fetchThemedImage(imageTask);
    }

    public void fetchTemporaryImage(ImageTask imageTask) {
        ImageFetcher.getTemporaryFetcher().execute(imageTask);
    }

    public void fetchTemporaryImage(String uri, View view) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view);
        fetchTemporaryImage(imageTask);
    }

    public void fetchTemporaryImage(String uri, View view, ProgressBar pbLoading, int defaultResId) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view, pbLoading, defaultResId);
        fetchTemporaryImage(imageTask);
    }

    public void fetchPersistentImage(ImageTask imageTask) {
        ImageFetcher.getPersistentFetcher().execute(imageTask);
    }

    public void fetchPersistentImage(String uri, View view) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view);
        fetchPersistentImage(imageTask);
    }

    public void fetchPersistentImage(String uri, View view, ProgressBar pbLoading, int defaultResId) {
        ImageTask imageTask = ImageTask.obtain(mImageTaskContext, uri, view, pbLoading, defaultResId);
        fetchPersistentImage(imageTask);
    }

    /**
     * Non-static so the default constructor can bind to the enclosing fragment's task context; the
     * other constructor accepts any context.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask() {
            super(mTaskContext);
        }

        public BaseTask(TaskContext taskContext) {
            super(taskContext);
        }

    }

}
