package com.lorrerel.app.license;

public enum RegistrationValidity {
  ;
}
