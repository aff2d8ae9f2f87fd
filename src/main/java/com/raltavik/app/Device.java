package com.raltavik.app;

import android.os.Build;

import java.util.Locale;

/**
 * Phone-brand detection + the battery/keep-alive wording that follows from it.
 * <p>
 * Known-risk brands (Huawei/Honor, Xiaomi/Redmi, OPPO/realme/OnePlus, vivo,
 * Samsung) get brand-specific background/battery steps; every other phone,
 * including Doubao, falls back to the generic wording.
 */
public final class Device {

    public static final int OTHER = 0;
    public static final int HUAWEI = 1;
    public static final int HONOR = 2;
    public static final int XIAOMI = 3;
    public static final int OPPO = 4;
    public static final int VIVO = 5;
    public static final int SAMSUNG = 6;

    /**
     * -1 means not yet detected. The cache has no lock, but the Build fields do not change, so
     * racing threads compute the same value.
     */
    private static int vendor = -1;

    private Device() {}

    public static int vendor() {
        if (vendor >= 0) return vendor;
        // Locale.ROOT keeps the match stable. Under a Turkish default locale, "XIAOMI" would
        // lowercase to a dotless ı and miss "xiaomi". The space stops a match across the joint
        // between the two fields.
        String m = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                + " " + (Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT));
        // Order decides overlaps. Manufacturer "HUAWEI" with brand "HONOR" gives "huawei honor",
        // which is classed HUAWEI, not HONOR. A Doubao phone under another known brand name takes
        // that brand's steps.
        if (m.contains("huawei")) vendor = HUAWEI;
        else if (m.contains("honor")) vendor = HONOR;
        else if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) vendor = XIAOMI;
        else if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) vendor = OPPO;
        else if (m.contains("vivo") || m.contains("iqoo")) vendor = VIVO;
        else if (m.contains("samsung")) vendor = SAMSUNG;
        else vendor = OTHER;
        return vendor;
    }

    /** True for Huawei and Honor. */
    public static boolean huaweiFamily() {
        int v = vendor();
        return v == HUAWEI || v == HONOR;
    }

    /** True iff we believe this phone needs the brand-specific battery steps. */
    public static boolean aggressive() {
        // Every recognised brand counts; only OTHER skips the manual steps.
        return vendor() != OTHER;
    }

    /** Short brand name for use in generic sentences. */
    public static String label() {
        switch (vendor()) {
            case HUAWEI:  return "华为";
            case HONOR:   return "荣耀";
            case XIAOMI:  return "小米";
            case OPPO:    return "OPPO";
            case VIVO:    return "vivo";
            case SAMSUNG: return "三星";
            // Only OTHER reaches here, so a Doubao phone is named only when no known brand
            // matched.
            default:      return isDoubao() ? "豆包手机" : "这台手机";
        }
    }

    /** Build.MODEL, trimmed, with underscores shown as spaces. */
    public static String model() {
        String m = Build.MODEL == null ? "" : Build.MODEL.trim();
        // For example, "AB_12" is shown as "AB 12".
        return m.replace('_', ' ');
    }

    /** Build.BRAND, trimmed, falling back to Build.MANUFACTURER when empty. */
    public static String brand() {
        String b = Build.BRAND == null ? "" : Build.BRAND.trim();
        // An empty or blank BRAND falls through to MANUFACTURER, and empty is returned if both are
        // missing.
        if (b.length() > 0) return b;
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    }

    private static String doubaoModelName(String model) {
        // Trimmed and uppercased, so " nx888j" still matches. An empty return means "not a known
        // code", and callers test its length.
        String code = model == null ? "" : model.trim().toUpperCase(Locale.ROOT);
        if (code.equals("NX888J")) return "努比亚 NaviX Ultra";
        if (code.equals("M153") || code.equals("M153A")) return "努比亚 M153（工程样机）";
        return "";
    }

    /** True when the device is a Doubao phone, by known model code or by manufacturer/brand/model text. */
    public static boolean isDoubao() {
        if (doubaoModelName(Build.MODEL).length() > 0) return true;
        // Unlike vendor(), nulls are not replaced here. String concatenation turns a null field
        // into the text "null", which contains none of the keywords, so no exception is thrown.
        String blob = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL).toLowerCase(Locale.ROOT);
        return blob.contains("doubao") || blob.contains("豆包") || blob.contains("shenqijiyuan");
    }

    /** One-line device summary: brand · model · Android version. */
    public static String modelLine() {
        StringBuilder sb = new StringBuilder();
        String model = model();
        if (isDoubao()) {
            sb.append("豆包手机");
            String modelName = doubaoModelName(model);
            if (modelName.length() > 0) {
                sb.append(" · ").append(modelName).append("（").append(model).append("）");
            } else if (model.length() > 0) {
                sb.append(" · ").append(model);
            }
        } else {
            String brand = brand();
            if (brand.length() > 0) sb.append(brand);
            if (model.length() > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(model);
            }
        }
        // For example, brand "Xiaomi", model "ABC" and release "14" give "Xiaomi · ABC · Android
        // 14". With no brand and no model the result is "Android 手机 · Android 14". A null release
        // leaves a trailing "Android ".
        if (sb.length() == 0) sb.append("Android 手机");
        sb.append(" · Android ").append(Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        return sb.toString();
    }

    /** Per-brand one-liner describing the background/battery setting. */
    public static String bgSubtitle() {
        switch (vendor()) {
            case HUAWEI:
            case HONOR:
                return "到应用详情页的「耗电详情」里，把自启动 / 关联启动 / 后台运行都放开";
            case XIAOMI:
                return "去「自启动」允许自启，再把省电策略改成「无限制」";
            case OPPO:
                return "去「自启动管理」允许自启，并在电池里允许后台运行";
            case VIVO:
                return "去「后台高耗电」允许本应用后台运行";
            case SAMSUNG:
                return "去「电池」把本应用设成「不受限制」";
            default:
                return label() + "一般不会主动收后台，通常不用设";
        }
    }

    /** Per-brand toast text for the background/battery setting. */
    public static String bgToast() {
        switch (vendor()) {
            case HUAWEI:
            case HONOR:
                return "在应用详情页点「耗电详情」，把自启动、关联启动、后台运行三项都打开";
            case XIAOMI:
                return "在「自启动」里允许，再把省电策略设为「无限制」";
            case OPPO:
                return "在「自启动管理」里允许，并在电池设置里允许后台运行";
            case VIVO:
                return "在「后台高耗电」里允许本应用后台运行";
            case SAMSUNG:
                return "在「电池」里把本应用设为不受限制";
            default:
                return label() + "通常不需要设置。如果之后发现被系统收掉，再到系统设置里允许后台运行";
        }
    }

    /** Hint text for the accessibility-service row. On Xiaomi the permission
     *  master switch in 权限管理 has to be turned on first. */
    public static String accessHint() {
        if (vendor() == XIAOMI) {
            return "小米第一次要先去「权限管理」右上角放开权限总开关，再回来点这里";
        }
        return "点右边按钮，在系统「无障碍」里打开追剧助手";
    }

    /** Toast text for the accessibility-service row, with the extra Xiaomi
     *  step for the "已拒绝此应用获取权限" warning. */
    public static String accessToast() {
        if (vendor() == XIAOMI) {
            return "在「无障碍」里打开追剧助手；如果提示「已拒绝此应用获取权限」，"
                    + "先到「权限管理」右上角点「允许应用获取权限」";
        }
        return "请在系统设置中找到「追剧助手」并开启";
    }

    /** Short hint for the background/battery row. */
    public static String bgRowHint() {
        if (aggressive()) {
            return label() + "需要手动放开（见「去设置」）";
        }
        return label() + "一般不用设";
    }

    /** Tells the user what device was detected and which per-brand section applies. */
    public static String vendorHint() {
        switch (vendor()) {
            case HUAWEI:
            case HONOR:
                // label() tells Huawei and Honor apart here, and vendor OPPO, which also covers
                // realme and OnePlus, always shows as "OPPO".
                return "检测到你这台是 " + label() + " —— 下面「华为 / 荣耀」那段就是给你的，其余几段不用看。";
            case XIAOMI:
                return "检测到你这台是 小米 —— 看下面「小米 / 红米」那段，其余几段不用看。";
            case OPPO:
                return "检测到你这台是 " + label() + " —— 看下面「OPPO / 一加 / realme」那段，其余几段不用看。";
            case VIVO:
                return "检测到你这台是 vivo —— 看下面「vivo / iQOO」那段，其余几段不用看。";
            case SAMSUNG:
                return "检测到你这台是 三星 —— 看下面「三星」那段，其余几段不用看。";
            default:
                if (isDoubao()) {
                    String model = model();
                    String modelName = doubaoModelName(model);
                    // For example, model "NX888J" gives "努比亚 NaviX Ultra（NX888J）". An unknown
                    // Doubao model shows just its code, and an empty model drops the quoted part.
                    String detail = modelName.length() > 0
                            ? modelName + (model.length() > 0 ? "（" + model + "）" : "")
                            : model;
                    return "检测到你这台是 豆包手机"
                            + (detail.length() > 0 ? "「" + detail + "」" : "")
                            + " —— 它不会主动收后台，下面「原生 Android」那段按需参考就行。";
                }
                String m = model();
                if (m.length() > 0) {
                    return "检测到你这台是「" + m + "」 —— 没在常见强管控名单里，"
                            + "看下面「原生 Android」那段就行；这类系统一般不主动收后台。";
                }
                return "没认出来你这台是哪家的 —— 看下面「原生 Android」那段就行；"
                        + "这类系统一般不主动收后台，通常不用额外设置。";
        }
    }

    /** Settings path on Xiaomi to the "允许应用获取权限" switch in 权限管理. */
    public static String miPermissionPath() {
        return "设置 → 应用设置 → 应用管理 → 追剧助手 → 应用信息 →「权限管理」→ "
                + "右上角三个点 →「允许应用获取权限」";
    }
}
