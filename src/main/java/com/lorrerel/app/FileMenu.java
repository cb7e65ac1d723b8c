package com.lorrerel.app;

public class FileMenu extends com.lorrerel.ui.RMenu {
}
