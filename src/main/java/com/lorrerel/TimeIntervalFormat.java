package com.lorrerel;

public class TimeIntervalFormat {
}
