/*
 * Loads the city table from the application's assets into the CityDatabase singleton, then checks
 * lookups through CityUtils and the database by name, id, province and position. Unknown names and
 * ids give -1 or an empty string. A point too far from every region gives an empty city name from
 * CityUtils and a null place name from the database.
 */
package com.mirora.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.mirora.CityUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The city table behind switching city and naming places, read from the app's assets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CityDatabaseTest {

    @Before
    public void load() throws Exception {
        // initialize runs before every test on the shared instance, so each test finds the table
        // loaded whatever order the tests run in.
        CityDatabase.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cityIdNameAndCode() {
        int id = CityUtils.getCityId("杭州");
        assertEquals("杭州", CityUtils.getCityName(id));
        assertEquals("0571", CityUtils.getCityCode(id));
        // The table covers only Shanghai and Zhejiang, as the province test shows, so Beijing has
        // no id.
        assertEquals(-1, CityUtils.getCityId("北京"));
        assertEquals("", CityUtils.getCityName(-1));
        assertEquals("西湖区", CityUtils.getDistrictName(203));
        // District ids map back to their city: 203 is Xihu district, and toCityId turns it into
        // Hangzhou's id.
        assertEquals(id, CityDatabase.toCityId(203));
        // a name shared by districts of two cities
        assertEquals(Arrays.asList(105, 1002), CityUtils.getCityIds("普陀区"));
    }

    @Test
    public void citiesOfProvince() {
        Context context = RuntimeEnvironment.getApplication();
        // The Shanghai province name comes from the app's string resource while Zhejiang is a
        // literal, so lookups must match the resource text.
        assertEquals(Arrays.asList("上海"), CityUtils.getCityNamesByProvince(context.getString(app.map.home.R.string.shanghai)));
        assertEquals(Arrays.asList("杭州", "宁波", "温州", "嘉兴", "湖州", "绍兴", "金华", "衢州", "舟山", "台州", "丽水"),
                CityUtils.getCityNamesByProvince("浙江"));
        assertEquals(0, CityUtils.getCityNamesByProvince("江苏").size());
        // The key order is checked too, Shanghai before Zhejiang, so getCityMap keeps a fixed
        // order.
        assertEquals(Arrays.asList("上海", "浙江"), Arrays.asList(CityUtils.getCityMap().keySet().toArray()));
    }

    @Test
    public void nearestPlace() {
        CityDatabase db = CityDatabase.getInstance();
        // CityUtils takes com.mirora.GeoPoint2, while the unqualified GeoPoint2 passed to the
        // database is this package's own class.
        assertEquals("杭州", CityUtils.getCityName(new com.mirora.GeoPoint2(30.25, 120.14)));
        assertEquals("杭州西湖区", db.getPlaceName(new GeoPoint2(30.25, 120.14), 14));
        // The zoom decides the detail: at 14 and 12 the name includes the district, at 8 it is the
        // city alone.
        assertEquals("杭州", db.getPlaceName(new GeoPoint2(30.25, 120.14), 8));
        assertEquals("上海浦东新区", db.getPlaceName(new GeoPoint2(31.22, 121.55), 12));
        // Nanjing is farther than 50 km from every region of the table
        assertEquals("", CityUtils.getCityName(new com.mirora.GeoPoint2(32.06, 118.80)));
        assertNull(db.getPlaceName(new GeoPoint2(32.06, 118.80), 14));
    }
}
