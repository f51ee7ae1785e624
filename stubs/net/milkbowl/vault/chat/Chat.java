// Stand-in for Vault's Chat service.
package net.milkbowl.vault.chat;

public interface Chat {

    String getName();
}
