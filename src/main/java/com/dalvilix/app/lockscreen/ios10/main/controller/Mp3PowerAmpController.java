/*
 * Empty class: its constructor does nothing and it holds no state.
 */
package com.dalvilix.app.lockscreen.ios10.main.controller;

public class Mp3PowerAmpController {

    public Mp3PowerAmpController() {

    }

}
