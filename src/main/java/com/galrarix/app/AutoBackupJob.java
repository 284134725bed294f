package com.galrarix.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.io.File;

public class AutoBackupJob extends JobService {
    public static File run(Context c) throws Exception { throw new UnsupportedOperationException("AutoBackupJob: the [start] issue"); }
    @Override public boolean onStartJob(JobParameters p) { return false; }
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
