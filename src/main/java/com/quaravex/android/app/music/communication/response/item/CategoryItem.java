/*
 * Category entry type with no members beyond those inherited from ResponseItem.
 */
package com.quaravex.android.app.music.communication.response.item;

public class CategoryItem extends ResponseItem
{
}
