package com.lorrerel;

public interface RKey {
}
