package com.lorrerel.license;

public class LicenseKey {
}
