package com.lorrerel;

public class TimeRes {
}
