/*
 * Lists error kinds, each bound to a distinct integer code, with codes placed in numbered blocks
 * (1000s, 1100s and so on up to 8000). Callers that receive a numeric code turn it back into a
 * constant with getTError. That method compares each constant's code through value and falls back
 * to err_unknown when nothing matches. The constructor stores each code once at class
 * initialisation, and no shown code changes it afterwards.
 */
package kz.peldarix.slim.utils.system;

public enum TError {
    err_NoPermissions(1000),
    err_WrongGroupID(1001),
    err_ChangeWrongID(1002),
    err_DeleteWrongID(1003),
    err_NickDuplicate(1004),
    err_ConfirmsDisabled(1005),
    err_WrongTransit(1006),

    err_UserDeleteHasOrder(1100),
    err_UserCreateWrongFirmID(1101),
    err_UserCreateWrongOrganID(1102),
    err_UserCreateInvalidNickName(1103),

    err_FirmCreateWrongOrganID(1200),
    err_FirmCreateWrongNickName(1201),

    err_RightCreateToSelf(1300),
    err_RightCreateWrongObjId(1301),
    err_RightCreateWrongSet(1302),
    err_RightAlreadyExists(1303),
    err_RightNoTransit(1304),

    err_OrderDisabled(1400),
    err_OrderTypeDisabled(1401),
    err_OrderCheckLot(1402),
    err_OrderCheckMax(1403),
    err_OrderPriceStep(1404),
    err_OrderDispOpenPrice(1405),
    err_OrderDispLastDealPrice(1406),
    err_OrderHiddenDisabled(1407),
    err_OrderMarketPart(1408),
    err_InstrCreateWrongCurrID(1409),
    err_InstrInvalidState(1410),
    err_InstrDeleteHasDeal(1411),
    err_InstrDeleteHasOrder(1412),
    err_InstrFirmClose(1413),
    err_InstrBlocked(1414),
    err_InstrCannotBlock(1415),
    err_InstrDeleteHasRepoInfo(1416),
    err_InstrPriceLim(1417),


    err_TrdAccDeleteHasOrder(1500),
    err_TrdAccLimit(1501),
    err_TradeAccountWrongName(1502),
    err_TradeAccountBlocked(1503),

    err_CashAccLimit(1550),
    err_CashAccOpenPosLimit(1551),
    err_CashAccMarginLim(1552),


    err_MsgUserNotFound(1600),
    err_MsgUserNotConnected(1601),
    err_MsgFirmNotFound(1602),


    err_OrderWrongTrdAccID(1700),
    err_OrderAlienFirmCashAcc(1701),
    err_OrderNoRightsOnTrdAcc(1702),
    err_OrderNoRightsOnCashAcc(1703),
    err_OrderPricePercent(1704),
    err_FixingPriceOrder(1705),
    err_CuponNotEntered(1706),
    err_OrderNotMM(1707),
    err_OrderVolLimit(1708),

    err_DirOrderNoPair(1800),
    err_DirectOrderWrongPrice(1801),
    err_OpenRepoOrderWrongPrice(1802),
    err_OpenRepoOrderWrongDays(1803),

    err_SectorCleanInstrNotClosed(1900),
    err_SectorNoInstrForYourCommand(1901),

    err_CmdBadInstrID(2000),
    err_CmdBadSectorID(2100),
    err_StopTradeOpen(2200),
    err_DirQuotDisabled(2300),

    err_RepoInfoRejected(2400),
    err_RepoInfoExecuted(2401),
    err_RepoInfoTradeNotOpen(2402),

    err_RepoOrderPairNotFound(2500),
    err_RepoOrderWrongPair(2501),
    err_RepoOrderAlienFirm(2502),
    err_RepoOrderInvalidDate(2503),
    err_RepoInfoInvalidDate(2504),

    //Общие
    err_WrongOperCode(7000),
    err_ChangeWrongField(7001),
    err_CreateWrongType(7002),
    err_NeverCreate(7003),
    err_NeverChange(7004),
    err_NeverRemove(7005),
    err_MsgTraderCreatesModal(7006),
    err_MsgTraderCreatesWall(7007),
    err_DirOrderWrongPair(7008),
    err_DirQuotBadFirmID(7009),
    err_MGroupDelete(7010),
    err_MGroupNoGroup(7011),

    //Фрейм
    err_PacketWrongType(8000),


    /**
     * Fallback constant that getTError returns for unmatched codes; 100000 lies outside every
     * other block.
     */
    err_unknown(100000);

    private int code;

    /**
     * Package-private, so only code in this package can read the number directly; getTError
     * depends on it for matching.
     */
    int value() { return code; }

    /**
     * Walks the constants in declaration order and returns the one whose code equals val; since
     * all codes are distinct at most one can match. Example: 1403 yields err_OrderCheckMax.
     */
    public static TError getTError(int val) {
        for (TError item : TError.values()) {
            if (item.value() == val) {return item;}
        }

        // Reached for any unlisted code, e.g. 9999. A caller passing 100000 also gets err_unknown,
        // by direct match, so the two cases look the same.
        return err_unknown;
    }

    TError(int value){
        code = value;
    }
}
