package com.lorrerel.app.find;

public class FindAttributes {
}
