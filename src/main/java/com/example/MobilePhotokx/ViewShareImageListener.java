package com.example.MobilePhotokx;

/** Declared as a field type by ImportDetailAdapter and NewestDetailAdapter; nothing calls it. */
public interface ViewShareImageListener {
}
