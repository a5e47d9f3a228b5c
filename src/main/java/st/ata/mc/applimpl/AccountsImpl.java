package st.ata.mc.applimpl;

import st.ata.mc.appl.Accounts;

/**
 * The accounts of one document store.
 */
class AccountsImpl implements Accounts {
    private final DocumentStoreImpl mStore;

    AccountsImpl(DocumentStoreImpl store) {
        mStore = store;
    }
}
