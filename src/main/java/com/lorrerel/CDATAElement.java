package com.lorrerel;

public class CDATAElement {
}
