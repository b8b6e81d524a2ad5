/*
 * The top row of a two-level expandable sales list, labelled by a subtitle. Its children are
 * OrderDetailProductEntity_MPU rows. Item type and level 0 mark it as the group row, one level
 * above its products (1). GROUP_TAG_SELL and GROUP_TAG_OWE are the two subtitles offered.
 */
package net.fentalio.vsfa.v002v.entity;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A group of a sales list (the sales lines, or the goods owed), the top level of its list.
 */
public class SellGroupEntity_MPU extends AbstractExpandableItem<OrderDetailProductEntity_MPU> implements MultiItemEntity
{
    public static final String GROUP_TAG_SELL = "销售清单";
    public static final String GROUP_TAG_OWE = "还货清单";
    /**
     * Set once in the constructor.
     */
    private final String mSubTitle;

    public SellGroupEntity_MPU(String subTitle)
    {
        mSubTitle = subTitle;
    }

    public String getSubTitle()
    {
        return mSubTitle;
    }

    @Override
    public int getItemType()
    {
        // Type and level 0 separate the group row from the product rows below it, which return 1.
        return 0;
    }

    @Override
    public int getLevel()
    {
        return 0;
    }
}
