/*
 * Stand-in for the system print service under Robolectric, named in robolectric.properties:
 * print() takes the adapter through onStart, onLayout and onWrite into cache/printed/<document
 * name>, then onFinish, and returns a job. There is no printer and no print dialog.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintService {
    @RealObject private PrintManager realManager;

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed");
        dir.mkdirs();
        String[] docName = {jobName};
        CancellationSignal cancel = new CancellationSignal();
        // The adapter's steps run synchronously on this thread, unlike the real manager, which
        // hands the job to the print spooler and shows the print dialog first.
        adapter.onStart();
        adapter.onLayout(null, attributes == null ? new PrintAttributes.Builder().build() : attributes,
                cancel, new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        docName[0] = info.getName();
                    }
                }, new Bundle());
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(new File(dir, docName[0]),
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE)) {
            // Write results and failures go unheard here; onFinish follows regardless.
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, cancel,
                    new PrintDocumentAdapter.WriteResultCallback() {});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        adapter.onFinish();
        // The job wraps a blank PrintJobInfo, not one kept by the spooler.
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, new PrintJobInfo()),
                ClassParameter.from(PrintManager.class, realManager));
    }
}
