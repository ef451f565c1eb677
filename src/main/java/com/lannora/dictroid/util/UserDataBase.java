/*
 * Package-private abstract base that adds nothing to PlaceholderItem.
 */
package com.lannora.dictroid.util;

import app.menu.PlaceholderItem;

abstract class UserDataBase extends PlaceholderItem {
}
