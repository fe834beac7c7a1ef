package com.ixnotia.android.unity;

import com.ixnotia.admediation.Mediation;

/**
 * The app as Android creates it, with its storage setting pointed at the loopback storage, which
 * serves the taichi thresholds.
 */
public class StorageApplication extends GlobalApplication {
    static final String TAICHI = "{\"top15\":{\"US\":0.1},\"top14\":{\"US\":0.2},\"top13\":{\"US\":0.5},\"top12\":{\"GB\":0.6},"
            + "\"top25\":{\"US\":0.01},\"top24\":\"broken\",\"top23\":{\"US\":0.02}}";

    @Override
    public void onCreate() {
        try {
            Mediation.serve(this);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Mediation.documents.put("/taichi/" + getPackageName() + "/top.json", TAICHI);
        super.onCreate();
    }
}
