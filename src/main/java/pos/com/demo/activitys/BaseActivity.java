/*
 * Gives every device page one lifecycle. onCreate inits preferences, sets the subclass layout,
 * finds the shared info text, then calls findViews and init in that order; onDestroy calls unInit
 * before the platform teardown.
 */
package pos.com.demo.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pos.com.demo.R;
import pos.com.demo.utils.LogUtil;
import pos.com.demo.utils.SharePrefenceUtil;

/**
 * Base of every device page: sets the page's layout, then findViews and init; unInit on destroy.
 * Results go to the info text every page layout holds.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tvInfo = null;

    protected abstract int findLayoutId();

    protected abstract void findViews();

    protected abstract void init();

    protected abstract void unInit();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before init, so a page may read saved settings there.
        SharePrefenceUtil.init(getApplicationContext());
        setContentView(findLayoutId());
        // Found before findViews and init, so either of them may already call showInfo.
        tvInfo = findViewById(R.id.tv_info);
        findViews();
        init();
    }

    @Override
    protected void onDestroy() {
        unInit();
        super.onDestroy();
    }

    /** Appends a line to the info text; null clears it. */
    protected void showInfo(String str) {
        if (str == null) {
            tvInfo.setText("");
        } else {
            // Only appended lines are logged; clearing writes nothing to the log.
            tvInfo.append(str + "\n");
            showLog(str);
        }
    }

    protected void showLog(String str) {
        LogUtil.info(str);
    }
}
