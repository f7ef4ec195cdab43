/*
 * Checks the two currency scheme jobs that fill in a scheme's name and number from the currencies
 * it converts. The shared setup runs before each test, so both start from scheme 10, which
 * converts CNY (1) into USD (2).
 */
package kd.epm.eb.service.currencyconvert;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CurrencyUpgradeTest {

    @BeforeEach
    void schemeWithoutNameAndNumber() throws Exception {
        freshDatabase();
        sql("insert into t_eb_structofcurrency (fid,fnumber) values (1,'CNY'), (2,'USD')",
                "insert into t_eb_structofcurrency_l (fpkid,fid,flocaleid,fname) values ('p1',1,'zh_CN','人民币'), ('p2',2,'zh_CN','美元')",
                "insert into t_eb_currencyconvertschem (fid,fcurrencyraw,fcurrencyrate) values (10,1,2)");
    }

    @Test
    void nameIsBuiltFromTheCurrencyNames() throws Exception {
        assertTrue(upgrade(CurrencyServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The name joins the zh_CN names of the raw and the rate currency, with an arrow between
        // spaces.
        assertEquals("人民币 → 美元", value("select fname from t_eb_currencyconvertschem"));
    }

    @Test
    void numberIsBuiltFromTheCurrencyNumbers() throws Exception {
        assertTrue(upgrade(CurrencyUpNumberServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The number is the two currency numbers written together with no separator, raw currency
        // first.
        assertEquals("CNYUSD", value("select fnumber from t_eb_currencyconvertschem"));
    }
}
