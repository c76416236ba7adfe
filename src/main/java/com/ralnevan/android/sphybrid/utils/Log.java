package com.ralnevan.android.sphybrid.utils;

// The same logger as MLog: its static v/d/i/w/e are inherited.
public class Log extends com.sydelix.androidpn.client.MLog {}
