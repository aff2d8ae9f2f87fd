package com.raltavik.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

/** 帮助页：认出的机型，加上各品牌让它在后台别被收掉的步骤。 */
public class HelpActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_help);
        TextView hint = findViewById(R.id.tvVendorHint);
        hint.setText(Device.vendorHint());
        ViewGroup box = (ViewGroup) hint.getParent();
        // 标题 / 内容 交替
        String[] sections = {
                "华为 / 荣耀",
                "1. 设置 → 应用 → 应用启动管理 → 追剧助手：关掉「自动管理」，把自启动、关联启动、后台活动都打开。\n2. 最近任务里把追剧助手的卡片下拉加锁。",
                "小米 / 红米",
                "1. 第一次先放开权限总开关：" + Device.miPermissionPath() + "。\n2. 应用信息里「自启动」打开，「省电策略」选「无限制」。\n3. 最近任务里把卡片下拉加锁。",
                "OPPO / 一加 / realme",
                "1. 设置 → 应用 → 自启动管理：允许追剧助手。\n2. 电池 → 追剧助手：允许后台运行。\n3. 最近任务里把卡片加锁。",
                "vivo / iQOO",
                "1. 设置 → 电池 → 后台高耗电：允许追剧助手。\n2. 最近任务里把卡片下拉加锁。",
                "三星",
                "1. 设置 → 应用程序 → 追剧助手 → 电池：选「不受限制」。\n2. 电池 → 后台使用限制：别把它放进「深度睡眠应用」。",
                "原生 Android",
                "1. 设置 → 应用 → 追剧助手 → 电池：选「不受限制」。\n2. 一般不会主动收后台，通常不用再设。",
        };
        for (int i = 0; i < sections.length; i += 2) {
            TextView title = new TextView(this);
            title.setText(sections[i]);
            title.setTextSize(16);
            title.setTextColor(getResources().getColor(R.color.text));
            title.getPaint().setFakeBoldText(true);
            title.setPadding(0, dp(12), 0, dp(4));
            box.addView(title);
            TextView body = new TextView(this);
            body.setText(sections[i + 1]);
            body.setTextSize(13);
            body.setTextColor(getResources().getColor(R.color.text));
            box.addView(body);
        }
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
