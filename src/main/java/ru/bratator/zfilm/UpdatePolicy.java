/*
 * Checks an update manifest's field types, ranges, package id, download host, hash format and
 * size, throwing IllegalArgumentException on the first violation. It then returns a copy with
 * "available" and a user message computed from the installed version and the device SDK. Both the
 * check and download paths in UpdateManager depend on it.
 */
package ru.bratator.zfilm;

import java.net.URI;

import org.json.JSONObject;

final class UpdatePolicy {
    static JSONObject validate(JSONObject value, String expectedPackage, long installedVersion,
                               int sdkInt, String expectedUpdateHost) throws Exception {
        // Each field must be a JSON number with an integral value: 12.5 fails because its
        // longValue is 12, and a quoted "12" fails the instanceof test even though getLong would
        // accept it.
        for (String key : new String[] {"schemaVersion", "versionCode", "minSdk", "apkSizeBytes"}) {
            Object number = value.opt(key);
            if (!(number instanceof Number)) throw new IllegalArgumentException("Неверный формат обновления");
            double decimal = ((Number)number).doubleValue();
            if (!Double.isFinite(decimal) || decimal != ((Number)number).longValue()) {
                throw new IllegalArgumentException("Неверный формат обновления");
            }
        }
        if (value.getLong("minSdk") < 1 || value.getLong("minSdk") > 1000)
            throw new IllegalArgumentException("Неверная версия Android в обновлении");
        if (value.getInt("schemaVersion") != 1)
            throw new IllegalArgumentException("Неподдерживаемый формат обновления");
        if (!expectedPackage.equals(value.getString("applicationId")))
            throw new IllegalArgumentException("Обновление предназначено для другого приложения");
        long versionCode = value.getLong("versionCode");
        if (versionCode <= 0)
            throw new IllegalArgumentException("Неверный номер версии");
        String apkUrl = value.getString("apkUrl");
        // The APK URL must pass Net.publicHttps and share the host of the update base URL,
        // compared case-insensitively.
        if (!Net.publicHttps(apkUrl)
                || !URI.create(expectedUpdateHost).getHost()
                    .equalsIgnoreCase(URI.create(apkUrl).getHost()))
            throw new IllegalArgumentException("Недопустимый адрес APK");
        if (!value.getString("apkSha256").matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("Некорректная контрольная сумма");
        long apkSize = value.getLong("apkSizeBytes");
        // 250 MiB is 262144000 bytes.
        if (apkSize <= 0 || apkSize > 250L * 1024 * 1024)
            throw new IllegalArgumentException("Некорректный размер APK");

        // Copying through toString keeps the added keys off the caller's object.
        JSONObject safe = new JSONObject(value.toString());
        int minSdk = value.getInt("minSdk");
        boolean compatible = minSdk <= sdkInt;
        safe.put("available", versionCode > installedVersion && compatible);
        // An incompatible device takes priority. Otherwise the text only separates an older
        // manifest from every other case, so equal and newer versions share the last message.
        safe.put("message", !compatible ? "Новая версия требует более свежий Android"
                : versionCode < installedVersion
                ? "Установлена более новая версия. Ожидаем выпуск в выбранном канале."
                : "Установлена актуальная версия");
        return safe;
    }
}
