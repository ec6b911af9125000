/*
 * Gson fills both fields from the decrypted reply. There are only getters, and list is null when
 * the reply has no list key.
 */
package com.evrirel.store.model;

import java.util.List;

/**
 * The decrypted content of the ad reply: the account id (kept as the channel) and its ads.
 */
public class FirstPageAdInfo {
    private String accountId;
    private List<AdInfo> list;

    public String getAccountId() {
        return accountId;
    }

    public List<AdInfo> getList() {
        return list;
    }
}
