package com.lorrerel.app.find;

public interface FindAttributesListener {
}
