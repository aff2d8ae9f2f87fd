/*
 * Shows one of two bundled legal texts, the user agreement or the privacy policy, chosen by an
 * integer extra that callers set through intent(). onCreate reads that extra, fills the title,
 * subtitle and body views, and makes the back button close the screen. The body comes from join(),
 * which turns an array of alternating headings and contents into one block of paragraphs.
 */
package com.raltavik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** 隐私 / 协议 查看页。 */
public class LegalActivity extends Activity {
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_EULA = 0;
    public static final int TYPE_PRIVACY = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_legal);
        // Any value other than TYPE_EULA, including unknown ones, shows the privacy policy, while
        // a missing extra falls back to the agreement.
        boolean eula = getIntent().getIntExtra(EXTRA_TYPE, TYPE_EULA) == TYPE_EULA;
        ((TextView) findViewById(R.id.tvLegalTitle)).setText(eula ? "用户协议" : "隐私政策");
        ((TextView) findViewById(R.id.tvLegalSub)).setText(eula
                ? "使用前请阅读并同意" : "本机离线运行，不收集任何信息");
        ((TextView) findViewById(R.id.tvLegalBody)).setText(
                join(eula ? EULA : PRIVACY));
        Button bk = findViewById(R.id.btnLegalBack);
        bk.setText("返回");
        // Back only finishes this activity, returning to whatever screen launched it.
        bk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding, e.g. 16 at density
     * 2.75 gives 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Arrays alternate heading and content, so only even indices get the marker, and every entry
     * is followed by a blank line.
     */
    private static String join(String[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i % 2 == 0) sb.append("■ ");   // 标题加醒目标记
            sb.append(arr[i]).append("\n\n");
        }
        // trim removes the blank line left after the last entry, e.g. {"A","B"} becomes "■
        // A\n\nB".
        return sb.toString().trim();
    }

    /**
     * Builds the launch intent, and type should be TYPE_EULA or TYPE_PRIVACY.
     */
    public static Intent intent(Context c, int type) {
        return new Intent(c, LegalActivity.class).putExtra(EXTRA_TYPE, type);
    }

    // —— 用户协议 —— （条目：标题 / 内容 交替）
    private static final String[] EULA = {
      "一、软件说明",
      "「追剧助手」是一款在本机运行的辅助工具。它通过系统无障碍服务模拟一次上滑手势，通过屏幕录制权限读取屏幕提示条上的文字，从而判断当前页面是否为广告页。本软件不含破解、篡改、代理、加速等任何功能。",
      "二、使用前提",
      "1. 需你自行开启无障碍服务、授予屏幕录制权限，两项都由系统弹窗确认，可随时撤销。\n2. 仅限个人自用，不得用于商业分发、二次打包售卖。",
      "三、你的责任",
      "1. 不得利用本软件从事违法活动，不得用于绕过任何平台的付费、会员或广告分成机制。\n2. 使用本软件的行为与后果由你自行承担；使用第三方应用时请同时遵守其服务条款。",
      "四、免责",
      "1. 识别与手势依赖系统与第三方应用的界面，界面改版可能导致识别失效。本软件不保证在所有机型、系统版本、应用版本上都可用。\n2. 因使用本软件造成的账号限制、使用中断、数据丢失等，作者不承担责任。",
      "五、隐私",
      "本软件不联网、不上传任何内容，具体见《隐私政策》。",
      "六、终止与撤回同意",
      "可随时卸载本软件或撤销系统授权以终止使用，本地数据同时删除。\n你也可以在「关于」页点「撤回同意」随时撤回同意：撤回后自动跳过与悬浮窗立即停用，需要重新阅读并同意后才能继续使用。撤回同意或终止不影响撤回前基于同意已进行的处理。",
      "七、协议更新",
      "协议更新后随新版本发布，继续使用即视为接受更新后的协议。",
      "八、适用法律",
      "本协议适用中华人民共和国法律。"
    };

    // —— 隐私政策 ——
    private static final String[] PRIVACY = {
      "一、总则",
      "本软件在本机离线运行，不设服务器，不收集、不上传任何个人信息。",
      "二、屏幕内容",
      "屏幕录制画面仅在你授权后获取，只用于裁取识别区域做文字识别，识别完成后立即释放内存。不保存截图、不写入相册、不通过网络传输。",
      "三、本地数据",
      "设置项、识别词库、运行日志保存在本机（应用私有存储与内存）。日志可在「状态」页一键清空；卸载应用即删除全部本地数据。",
      "四、权限用途",
      "无障碍服务：执行一次上滑手势。\n屏幕录制：读取提示条文字，判断当前页是否为广告。\n悬浮窗：显示当前工作状态。\n前台服务：保证授权后持续运行。\n忽略电池优化：避免锁屏后进程被冻结导致授权丢失。\n查询已安装应用：供你选择生效范围。\n以上权限均不用于收集任何信息。",
      "五、不收集的信息",
      "不读取通讯录、短信、通话记录、位置、剪贴板、相册，不采集设备标识（IMEI / OAID / MAC）、账号信息，不记录你的浏览历史。",
      "六、第三方组件",
      "ONNX Runtime（MIT 许可）、PaddleOCR PP-OCRv4 中文识别模型（Apache-2.0 许可），均在本机离线推理，不联网，不上传识别内容。",
      "七、日志与排障",
      "日志只存在本机。只有你主动点「复制」时才会写入剪贴板，是否发送给作者由你决定。",
      "八、未成年人",
      "本软件不面向未成年人单独提供服务，未成年人应在监护人指导下使用。",
      "九、你的权利",
      "可随时撤销系统授权、清空日志、卸载应用以删除全部数据。\n可随时撤回同意：在「关于」页点「撤回同意」，撤回后本应用立即停止基于该同意的处理（自动跳过、悬浮窗），重新同意后恢复。撤回不影响撤回前已进行的处理。",
      "十、联系方式",
      "本软件为个人自用工具，作者 devsample，不提供联网客服。"
    };
}
