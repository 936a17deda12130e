package androidx.core.app;

import android.content.Intent;

/**
 * JobIntentService that survives the work queue going away under it: once the job has been
 * stopped, JobParameters.dequeueWork and completeWork throw SecurityException or
 * IllegalArgumentException, which would otherwise crash the process. Declared in this package to
 * reach the package-private dequeueWork.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            GenericWorkItem work = super.dequeueWork();
            return work != null ? new SafeWorkItem(work) : null;
        } catch (SecurityException | IllegalArgumentException e) {
            // The job is no longer running, so there is no more work to hand out.
            return null;
        }
    }

    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem mWork;

        SafeWorkItem(GenericWorkItem work) {
            mWork = work;
        }

        @Override
        public Intent getIntent() {
            return mWork.getIntent();
        }

        @Override
        public void complete() {
            try {
                mWork.complete();
            } catch (SecurityException | IllegalArgumentException e) {
                // The job was stopped before this work item was completed.
            }
        }
    }
}
