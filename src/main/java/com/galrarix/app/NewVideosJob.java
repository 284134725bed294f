package com.galrarix.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class NewVideosJob extends JobService {
    public static void schedule(Context c) { throw new UnsupportedOperationException("NewVideosJob: the [start] issue"); }
    @Override public boolean onStartJob(JobParameters p) { return false; }
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
