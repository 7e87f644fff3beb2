/*
 * Stateless separator item that the canvas never presses, focuses or activates.
 */
package com.garmedor.chrome.toolbar;

public record ToolbarDividerItem() implements ToolbarItem {
}
