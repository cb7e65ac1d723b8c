package com.lorrerel.ui;

public interface TransferComponent {
}
