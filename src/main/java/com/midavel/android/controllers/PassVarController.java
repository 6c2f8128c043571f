package com.midavel.android.controllers;

/**
 * Would hold the values pages pass to one another. No page script in this app passes any yet.
 */
public class PassVarController {
}
