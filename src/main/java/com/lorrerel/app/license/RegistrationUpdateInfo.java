package com.lorrerel.app.license;

public class RegistrationUpdateInfo {
}
