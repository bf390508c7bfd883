/*
 * Runs a console wallet that watches blocks arriving from a network node, keeps the outputs
 * addressed to its key set, and builds ring-signed transfers from them. The constructor loads or
 * creates the two secret keys in a wallet file, and onNewBlock records each incoming output that
 * isMine accepts into the shared walletData. Balance and spending both ask the node whether an
 * output is spent, using a key image derived from the stored output data. createTransaction chains
 * getOutputsForAmount, forOutput and the node's mix-in lookup into inputs, then adds recipient and
 * change outputs. main wires storage, node and wallet together and drives the menu loop.
 */
package rnd.bytecoin.networking.apps.wallet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.transaction.InvalidTransactionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rnd.bytecoin.networking.NetworkNode;
import rnd.bytecoin.networking.NetworkNodeEventListener;
import rnd.bytecoin.networking.NetworkNodeLocalInterface;
import rnd.bytecoin.networking.OutputAndIndex;
import rnd.bytecoin.networking.apps.util.AppUtils;
import rnd.bytecoin.networking.apps.util.PeerEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.impl.MemoryIndexingFileBlockchainStorage;
import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.bytecoin.storage.common.FileKeyImageContainer;
import rnd.bytecoin.storage.common.KeyImageContainer;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.common.DataUtils;
import rnd.cryptonote.core.data.tx.BasicTransactionInputKeysProvider;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.TransactionException;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.core.keyset.KeySetOps;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.sig.key.InvalidKeyException;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyImageProvider;
import rnd.cryptonote.crypto.sig.key.KeyImageProviderImpl;
import rnd.cryptonote.crypto.sig.key.KeyPair;
import rnd.cryptonote.crypto.sig.key.PrivateKey;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class Wallet implements NetworkNodeEventListener {
    private static final Log LOG = LogFactory.getLog(Wallet.class);

    private static final String WALLET_FILE_NAME = "wallet.dat";
    private static final int CHOICE_MAIN_SHOW_ADDRESS = 1;
    private static final int CHOICE_MAIN_SHOW_BALANCE = 2;
    private static final int CHOICE_MAIN_TRANSFER = 3;
    private static final int CHOICE_MAIN_EXIT = 4;
    /**
     * Outputs below this amount count as dust ("cents"); coin selection handles them separately
     * from the larger outputs.
     */
    public static final int DUST_THD = 1000000;
    private final long fee;
    private final NetworkNode networkNode;
    private final KeyFactory keyFactory = new KeyFactory();
    private final KeySetOps keySetOps;
    private final File walletDataFile;
    /**
     * Holds the secret keys and the list of received outputs; entries added by onNewBlock live
     * only in memory until saveWalletData writes the file again.
     */
    private final WalletData walletData;
    private final KeyImageProvider keyImageProvider = new KeyImageProviderImpl();
    private final byte[] addressPrefix;

    /**
     * A missing file gets a fresh key set, which is saved at once. An existing file has its two
     * secrets decoded, and the public halves are recomputed from them rather than stored. Any
     * failure ends construction with an IllegalStateException, so a Wallet never exists without a
     * key set.
     */
    public Wallet(NetworkNode networkNode, File walletDataFile, byte[] addressPrefix, long fee) {
        this.networkNode = networkNode;
        this.walletDataFile = walletDataFile;
        this.addressPrefix = addressPrefix;
        this.fee = fee;
        if (!walletDataFile.exists()) {
            try {
                // The file is created before the keys are generated, so if another process created
                // it first the constructor fails instead of overwriting it.
                if (!walletDataFile.createNewFile()) {
                    throw new IllegalStateException("Cannot create wallet file: " + walletDataFile);
                }
                keySetOps = generateKeySet();
                walletData = new WalletData();
                // Only the two secrets are persisted, as hex; the public keys and address can
                // always be derived from them.
                walletData.setSecretAHex(Utils.bytesToHex(keySetOps.getSecretA().getEncoded()));
                walletData.setSecretBHex(Utils.bytesToHex(keySetOps.getSecretB().getEncoded()));
                walletData.saveTo(walletDataFile);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create wallet file.", e);
            }
        } else {
            try {
                walletData = WalletData.readFrom(walletDataFile);
                PrivateKey secretA = keyFactory.decodePrivateKey(Utils.hexToBytes(walletData.getSecretAHex()));
                PrivateKey secretB = keyFactory.decodePrivateKey(Utils.hexToBytes(walletData.getSecretBHex()));
                keySetOps = new KeySetOps(secretA, secretB, keyFactory.generatePublicKey(secretA), keyFactory.generatePublicKey(secretB));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read key set.", e);
            } catch (InvalidKeyException e) {
                throw new IllegalStateException("Cannot compute key set.", e);
            }
        }
    }

    /**
     * Call before shutdown; main does this only when the user picks Exit.
     */
    public void saveWalletData() {
        try {
            walletData.saveTo(walletDataFile);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save wallet data.", e);
        }
    }

    @Override
    public void onNewBlock(Block block, List<Transaction> transactionList) {
        for (Transaction transaction : transactionList) {
            Output[] outputs = transaction.getPrefix().getOutputs();
            ExtraInfo extraInfo = ExtraInfo.parse(transaction.getPrefix().getExtra());
            try {
                byte[] txPubKey = extraInfo.getTxPubKey();
                PublicKey extraR = keyFactory.decodePublicKey(txPubKey);
                for (Output output : outputs) {
                    if (isMine(output, extraR)) {
                        // The entry stores everything isSpent and createTransaction later need to
                        // re-derive the one-time private key: the output number, its target key
                        // and R.
                        WalletEntry walletEntry = new WalletEntry(Utils.bytesToHex(block.computeIdentifier()),
                                output.getAmount(),
                                output.getNumber(),
                                Utils.bytesToHex(output.getTarget().getPublicKey()),
                                Utils.bytesToHex(extraR.getEncoded())
                        );
                        walletData.addIfAbsent(walletEntry);
                    }
                }
            } catch (InvalidKeyException e) {
                LOG.error("Cannot check extra key for txId=" + Utils.bytesToHex(transaction.getId()), e);
            }
        }
    }

    /**
     * Splits the amount into a whole-coin part and a dust part and fills each from unspent outputs
     * of its own size class, falling back to the other class when one runs short. Example with
     * amount 500,000: coinsAmount is 0 and centsAmount 500,000. A lone 3,000,000 output is not
     * needed for coins and goes to skippedCoins, the first loop ends short, and the skippedCoins
     * pass adds it, giving 3,000,000 ≥ 500,000. Throws IllegalArgumentException for negative input
     * or when unspent outputs cannot cover the amount.
     */
    public OutputsAndDust getOutputsForAmount(long amount, int targetMixIn) {
        if (amount < 0) {
            throw new IllegalArgumentException("Illegal amount: " + amount);
        }
        if (targetMixIn < 0) {
            throw new IllegalArgumentException("Illegal target mix-in value: " + targetMixIn);
        }
        // Example: amount 2,500,000 gives coinsAmount 2,000,000 and centsAmount 500,000.
        long coinsAmount = (amount / DUST_THD) * DUST_THD;
        long centsAmount = amount % DUST_THD;
        long currentCoinsAmount = 0;
        long currentCentsAmount = 0;
        List<WalletEntry> allOutputs = walletData.getOutputs();
        List<Output> outputList = new LinkedList<>();
        List<Output> skippedCents = new LinkedList<>();
        List<Output> skippedCoins = new LinkedList<>();
        for (WalletEntry walletEntry : allOutputs) {
            // Each isSpent call queries the node, so cost grows with the number of stored entries.
            if (isSpent(walletEntry)) {
                continue;
            }
            Output output = toOutput(walletEntry);
            if (output.getAmount() < DUST_THD) {
                if (currentCentsAmount < centsAmount) {
                    outputList.add(output);
                    currentCentsAmount += output.getAmount();
                } else {
                    skippedCents.add(output);
                }
            } else {
                if (currentCoinsAmount < coinsAmount) {
                    outputList.add(output);
                    currentCoinsAmount += output.getAmount();
                } else {
                    skippedCoins.add(output);
                }
            }
            // Stops as soon as the combined total covers the request, so later outputs are never
            // looked at or queried.
            if (currentCentsAmount + currentCoinsAmount >= amount) {
                break;
            }
        }
        // If still short, every skipped dust output is added without checking the running total.
        if (currentCentsAmount + currentCoinsAmount < amount) {
            for (Output output : skippedCents) {
                currentCentsAmount += output.getAmount();
                outputList.add(output);
            }
        }
        // the cents part not covered by cents: further coins
        for (Output output : skippedCoins) {
            if (currentCentsAmount + currentCoinsAmount >= amount) {
                break;
            }
            currentCoinsAmount += output.getAmount();
            outputList.add(output);
        }
        // An exception here aborts createTransaction before any input is built.
        if (currentCentsAmount + currentCoinsAmount < amount) {
            throw new IllegalArgumentException("Requested amount is too large: " + amount);
        } else {
            long dust = 0;
            // With no mix-in, one more unspent dust output not already selected is appended, and
            // its amount is reported as dust. The contains check relies on Output equality over
            // the fields toOutput fills in.
            if (targetMixIn == 0) {
                for (WalletEntry entry : allOutputs) {
                    if (entry.getAmount() < DUST_THD) {
                        Output output = toOutput(entry);
                        if (!outputList.contains(output) && !isSpent(entry)) {
                            outputList.add(output);
                            dust = output.getAmount();
                            break;
                        }
                    }
                }
            }
            return new OutputsAndDust(dust, outputList.toArray(new Output[outputList.size()]));
        }
    }

    /**
     * dust is the amount of the single extra dust output appended for zero mix-in, or 0 when none
     * was added.
     */
    private static class OutputsAndDust {
        private final Output[] outputs;
        private final long dust;

        public OutputsAndDust(long dust, Output[] outputs) {
            this.dust = dust;
            this.outputs = outputs;
        }

        public Output[] getOutputs() {
            return outputs;
        }

        public long getDust() {
            return dust;
        }
    }

    /**
     * Rebuilds the output's one-time private key from the spend key, the output number and the
     * stored R, then derives the key image that a spending input would have carried, and asks the
     * node whether that image is known. An interrupt resets the thread's interrupt flag before
     * being rethrown as IllegalStateException.
     */
    private boolean isSpent(WalletEntry walletEntry) {
        byte[] targetPubKeyBytes = Utils.hexToBytes(walletEntry.getTargetPublicKeyHex());
        byte[] publicR = Utils.hexToBytes(walletEntry.getExtraHex());
        byte[] keyImage;
        try {
            PrivateKey privateKey = keySetOps.calculateFromSpendKey(walletEntry.getOutputNum(), keyFactory.decodePublicKey(publicR));
            keyImage = keyImageProvider.getKeyImage(privateKey, keyFactory.decodePublicKey(targetPubKeyBytes));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        try {
            return networkNode.isSpent(new KeyImage(keyImage));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted.", e);
        }
    }

    /**
     * The resulting Output keeps only amount, target key and number; the block id and R stay in
     * the entry, which forOutput finds again later.
     */
    private Output toOutput(WalletEntry entry) {
        return new Output(entry.getAmount(),
                new Target(Target.Type.TXOUT_TO_KEY, Utils.hexToBytes(entry.getTargetPublicKeyHex())),
                entry.getOutputNum()
        );
    }

    /**
     * Two independent key pairs, A and B, make up the wallet's key set.
     */
    private KeySetOps generateKeySet() {
        PrivateKey secretA = keyFactory.generatePrivateKey();
        PublicKey publicA = keyFactory.generatePublicKey(secretA);
        PrivateKey secretB = keyFactory.generatePrivateKey();
        PublicKey publicB = keyFactory.generatePublicKey(secretB);
        return new KeySetOps(secretA, secretB, publicA, publicB);
    }

    /**
     * @param args App config file path.
     */
    public static void main(String[] args) {
        // Startup order: config, storage, node, wallet, peers, listener, then node start; the menu
        // loop runs only after the node is started.
        AppUtils.printLogFilePath();
        if (args.length != 1) {
            System.out.println("Invalid argument list. Program will halt.");
            printUsage();
            System.exit(1);
        }
        NodeConfig nodeConfig = AppUtils.resolveNodeConfig(args[0]);
        BlockchainStorage blockchainStorage;
        KeyImageContainer keyImageContainer;
        try {
            blockchainStorage = new MemoryIndexingFileBlockchainStorage(new File(nodeConfig.getDataBaseDir(), nodeConfig.getBlockchainDirName()));
            keyImageContainer = new FileKeyImageContainer(new File(nodeConfig.getDataBaseDir(), nodeConfig.getKeyImageContainerDirName()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        NetworkNode node = new NetworkNode(nodeConfig.getListenHost(), nodeConfig.getListenPort(), blockchainStorage, keyImageContainer);
        // The wallet file sits next to the blockchain data, in the configured base directory.
        Wallet wallet = new Wallet(node, new File(nodeConfig.getDataBaseDir(), WALLET_FILE_NAME), nodeConfig.getAddressPrefix(), nodeConfig.getTransactionFee());

        for (PeerEntry peerEntry : nodeConfig.getPeers()) {
            node.addNeighbor(peerEntry.getHost(), peerEntry.getPort());
        }
        // The listener is registered before start.
        node.registerEventListener(wallet);
        node.start();
        int choice = -1;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
        do {
            try {
                choice = showMenuAndGetChoice(bufferedReader);
                switch (choice) {
                    case CHOICE_MAIN_EXIT:
                        break;
                    case CHOICE_MAIN_SHOW_ADDRESS:
                        showAddress(wallet);
                        break;
                    case CHOICE_MAIN_SHOW_BALANCE:
                        showBalance(wallet);
                        break;
                    case CHOICE_MAIN_TRANSFER:
                        processCreateTransaction(wallet, bufferedReader);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (choice != CHOICE_MAIN_EXIT);
        // Saving precedes stopping the node.
        wallet.saveWalletData();
        node.stop();
    }

    private static void printUsage() {
        System.out.println("Program arguments: <config properties path>");
    }

    /**
     * The address is derived from the public keys and the configured network prefix.
     */
    private static void showAddress(Wallet wallet) {
        System.out.println(wallet.getKeySetOps().toAddress(wallet.getAddressPrefix()));
    }

    private static void showBalance(Wallet wallet) {
        System.out.println("Current balance: " +  wallet.getPrintableBalance());
    }

    public String getPrintableBalance() {
        return AmountFormatter.toPrintableString(getBalance());
    }

    /**
     * Sums the amounts of all stored entries the node does not report as spent. Each entry costs
     * one node query.
     */
    public long getBalance() {
        long balance = 0;
        List<WalletEntry> walletEntries = walletData.getOutputs();
        for (WalletEntry entry : walletEntries) {
            if (isSpent(entry)) {
                continue;
            }
            balance += entry.getAmount();
        }
        return balance;
    }

    public long getFee() {
        return fee;
    }

    public KeySetOps getKeySetOps() {
        return keySetOps;
    }

    public NetworkNode getNetworkNode() {
        return networkNode;
    }

    public byte[] getAddressPrefix() {
        return addressPrefix;
    }

    private static int showMenuAndGetChoice(BufferedReader bufferedReader) {
        System.out.println("\nAvailable commands:");
        System.out.println(CHOICE_MAIN_SHOW_ADDRESS + ". Show address.");
        System.out.println(CHOICE_MAIN_SHOW_BALANCE + ". Print balance.");
        System.out.println(CHOICE_MAIN_TRANSFER + ". Transfer.");
        System.out.println(CHOICE_MAIN_EXIT + ". Exit.");
        System.out.print("Enter choice: ");
        try {
            String s = bufferedReader.readLine();
            // End of input is treated as Exit, so the loop in main terminates when stdin closes.
            if (s == null) {
                return CHOICE_MAIN_EXIT;
            }
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                //NOP
            }
            // Non-numeric input returns -1, which matches no case in main's switch, so the menu is
            // shown again.
            return -1;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads amount, address and mix-in in that order, checking the balance before asking for the
     * address. Unparseable amounts or read errors return silently to the menu. The fee comes from
     * the wallet's configuration rather than user input.
     */
    private static void processCreateTransaction(Wallet wallet, BufferedReader reader) {
        long transferAmount;
        System.out.print("Enter amount to transfer: ");
        try {
            transferAmount = AmountFormatter.parseAmount(reader.readLine());
        } catch (NumberFormatException e) {
            return;
        } catch (IOException e) {
            return;
        }
        // This check uses getBalance, which queries the node for every entry; createTransaction
        // selects outputs again independently.
        if (transferAmount + wallet.getFee() > wallet.getBalance()) {
            System.out.println("Insufficient balance.");
            return;
        }
        System.out.print("Enter destination address: ");
        String toAddress;
        try {
            toAddress = reader.readLine();
        } catch (IOException e) {
            return;
        }
        System.out.print("Enter mix-in (0 = no mix-in): ");
        int mixIn;
        try {
            // A non-numeric mix-in throws NumberFormatException, which reaches the catch in main.
            mixIn = Integer.parseInt(reader.readLine());
        } catch (IOException e) {
            return;
        }
        Transaction transaction;
        try {
            transaction = wallet.createTransaction(wallet.getNetworkNode(), transferAmount, wallet.getFee(), mixIn, toAddress);
            System.out.println("New transaction created: " + Utils.bytesToHex(transaction.getId()));
        } catch (CannotCreateTransactionException e) {
            System.out.println("Cannot create transaction: " + e.getMessage());
            return;
        }
        try {
            // The transaction is handed to the local node only after it was built and printed; a
            // rejection is reported but changes no wallet data.
            wallet.getNetworkNode().newTransaction(transaction);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvalidTransactionException e) {
            System.out.println("Node didn't accept transaction: " + e.getMessage());
        }
    }

    /**
     * Matches by amount and target public key and returns the first such entry, or null if no
     * entry matches.
     */
    private WalletEntry forOutput(Output output) {
        for (WalletEntry walletEntry : walletData.getOutputs()) {
            if (walletEntry.getAmount() == output.getAmount()) {
                byte[] publicKeyBytes = Utils.hexToBytes(walletEntry.getTargetPublicKeyHex());
                if (Arrays.equals(publicKeyBytes, output.getTarget().getPublicKey())) {
                    return walletEntry;
                }
            }
        }
        return null;
    }

    /**
     * Spends transferAmount plus fee from selected outputs. Each input is a ToKeyInput whose ring
     * comes from the node's mix-in lookup, with the real output's position given to the key
     * provider for signing. Recipient outputs are derived from the parsed address and a fresh key
     * pair rR, change outputs from the wallet's own keys with the same rR, and rR's public key
     * goes into the extra field, which is where onNewBlock and isMine look for R. The fee is
     * implicit: whatever the inputs hold beyond the outputs.
     */
    public Transaction createTransaction(NetworkNodeLocalInterface networkNodeLocalInterface, long transferAmount, long fee, int targetMixIn, String toAddress) throws CannotCreateTransactionException {
        KeySetOps addressKeySetOps = KeySetOps.parseAddress(addressPrefix, toAddress);
        long amount = transferAmount + fee;
        OutputsAndDust outputsAndDust = getOutputsForAmount(amount, targetMixIn);
        Output[] outputsForAmount = outputsAndDust.getOutputs();
        Input[] newTxInputs = new Input[outputsForAmount.length];
        BasicTransactionInputKeysProvider inputKeysProvider = new BasicTransactionInputKeysProvider();
        for (int i = 0; i < newTxInputs.length; i++) {
            final Output output = outputsForAmount[i];
            WalletEntry walletEntry = forOutput(output);
            PublicKey pR;
            PublicKey outputTargetKey;
            try {
                pR = keyFactory.decodePublicKey(Utils.hexToBytes(walletEntry.getExtraHex()));
                outputTargetKey = keyFactory.decodePublicKey(output.getTarget().getPublicKey());
            } catch (InvalidKeyException e) {
                throw new CannotCreateTransactionException("Cannot restore transaction extra key or output target key.", e);
            }
            // Same derivation as in isSpent, so the key image here matches the one isSpent asks
            // the node about.
            PrivateKey privateKey = keySetOps.calculateFromSpendKey(output.getNumber(), pR);
            ToKeyInput toKeyInput = new ToKeyInput();
            toKeyInput.setAmount(output.getAmount());
            toKeyInput.setKeyImage(new KeyImage(keyImageProvider.getKeyImage(privateKey, outputTargetKey)));
            List<OutputAndIndex> outputAndIndexes;
            try {
                // Ring members come back as outputs with their global indices, which become the
                // input's key offsets.
                outputAndIndexes = networkNodeLocalInterface.mixinOutputs(output, targetMixIn);
            } catch (InterruptedException e) {
                throw new CannotCreateTransactionException("Interrupted.", e);
            }
            long[] keyOffsets = new long[outputAndIndexes.size()];
            for (int j = 0; j < keyOffsets.length; j++) {
                keyOffsets[j] = outputAndIndexes.get(j).getGlobalIndex();
            }
            // Key offsets are handed to packKeyOffsets before being set on the input.
            DataUtils.packKeyOffsets(keyOffsets);
            toKeyInput.setKeyOffsets(keyOffsets);
            PublicKey[] publicKeys = new PublicKey[outputAndIndexes.size()];
            // Stays 0 if no ring member equals the spent output.
            int outputTargetKeyIndex = 0;
            int j = 0;
            for (OutputAndIndex outputAndIndex : outputAndIndexes) {
                try {
                    if (output.equals(outputAndIndex.getOutput())) {
                        outputTargetKeyIndex = j;
                    }
                    publicKeys[j] = keyFactory.decodePublicKey(outputAndIndex.getOutput().getTarget().getPublicKey());
                    j++;
                } catch (InvalidKeyException e) {
                    throw new IllegalStateException("Cannot restore mixed-in output target key.");
                }
            }
            // The provider keeps the ring keys, the real index and the private key per input, and
            // Transaction.create later uses them to sign.
            inputKeysProvider.add(toKeyInput, publicKeys, outputTargetKeyIndex, privateKey);
            newTxInputs[i] = toKeyInput;
        }
        long inputsAmount = BlockchainUtils.computeInputsAmount(newTxInputs);
        List<Output> newTxOutputList = new LinkedList<>();
        KeyPair rR = keyFactory.generateKeyPair();
        // The recipient amount is split into several outputs, numbered from 0; outNum continues
        // into the change outputs so every output in the transaction gets a distinct number for
        // key derivation.
        long[] transferAmounts = BlockchainUtils.splitToSum(transferAmount);
        int outNum = 0;
        for (long newTransferAmount : transferAmounts) {
            Output newTxOutput = new Output(newTransferAmount, new Target(Target.Type.TXOUT_TO_KEY, addressKeySetOps.calculateToAddressKeys(rR, outNum).getEncoded()), outNum);
            newTxOutputList.add(newTxOutput);
            outNum++;
        }
        // The dust input's amount is excluded from change. Example: transfer 2,000,000, fee
        // 500,000, selected inputs 3,000,000 plus 200,000 dust: diff = 3,200,000 − (2,500,000 +
        // 200,000) = 500,000 change. Outputs total 2,500,000, leaving 700,000 (fee plus dust) in
        // no output.
        long diff = inputsAmount - (amount + outputsAndDust.getDust());
        if (diff > 0) {
            long[] diffAmounts = BlockchainUtils.splitToSum(diff);
            for (long diffAmount : diffAmounts) {
                Output newTxOutput = new Output(diffAmount, new Target(Target.Type.TXOUT_TO_KEY, keySetOps.calculateToAddressKeys(rR, outNum).getEncoded()), outNum);
                newTxOutputList.add(newTxOutput);
                outNum++;
            }
        }
        Output[] newTxOutputs = newTxOutputList.toArray(new Output[newTxOutputList.size()]);
        // An unlock time of 0 puts no lock on the new outputs.
        long unlockTime = 0;
        TransactionPrefix newTxPrefix = new TransactionPrefix(unlockTime, newTxInputs, newTxOutputs, new ExtraInfo(rR.getPublicKey().getEncoded()));

        try {
            // Signing happens here, after the prefix with all inputs and outputs is fixed.
            return Transaction.create(newTxPrefix, inputKeysProvider);
        } catch (TransactionException e) {
            throw new CannotCreateTransactionException("Cannot create transaction.", e);
        }
    }

    /**
     * An output is ours when the key derived from our view key, the output number and the
     * transaction's R equals the output's target key. Target keys that fail to decode simply count
     * as not ours.
     */
    private boolean isMine(Output output, PublicKey extraR) {
        PublicKey publicP;
        try {
            publicP = keyFactory.decodePublicKey(output.getTarget().getPublicKey());
        } catch (InvalidKeyException e) {
            return false;
        }
        PublicKey publicKey = keySetOps.calculateFromViewKey(output.getNumber(), extraR);
        return publicKey.equals(publicP);
    }
}
