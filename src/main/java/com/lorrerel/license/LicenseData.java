package com.lorrerel.license;

public class LicenseData {
}
