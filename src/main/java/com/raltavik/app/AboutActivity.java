package com.raltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** 关于：版本、机型、两份协议，以及撤回同意。 */
public class AboutActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tvVer)).setText("版本 " + UpdateChecker.localName(this));
        ((TextView) findViewById(R.id.tvDevice)).setText(Device.modelLine());
        findViewById(R.id.rowEula).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(LegalActivity.intent(AboutActivity.this, LegalActivity.TYPE_EULA)); }
        });
        findViewById(R.id.rowPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(LegalActivity.intent(AboutActivity.this, LegalActivity.TYPE_PRIVACY)); }
        });
        findViewById(R.id.rowRevoke).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmRevoke(); }
        });
    }

    private void confirmRevoke() {
        new AlertDialog.Builder(this)
                .setTitle("撤回同意？")
                .setMessage("撤回后自动跳过与悬浮窗立即停用，要重新阅读并同意两份协议才能继续使用。")
                .setNegativeButton("取消", null)
                .setPositiveButton("撤回", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Prefs.setEulaOk(AboutActivity.this, false);
                        Prefs.setMasterOn(AboutActivity.this, false);
                        DramaAccessibilityService svc = DramaAccessibilityService.get();
                        if (svc != null) svc.refreshHud();
                        LogBus.i("已撤回同意：自动跳过与悬浮窗已停用");
                        Toast.makeText(AboutActivity.this, "已撤回同意", Toast.LENGTH_SHORT).show();
                        // 回到主页时再问一次
                        MainActivity.pendingConsent = true;
                        finish();
                    }
                })
                .show();
    }
}
