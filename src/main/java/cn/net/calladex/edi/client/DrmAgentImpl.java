/*
 * Loads an encrypted, zipped policy file (downloading it from the DRM server when it is absent),
 * checks the configured login against it, and then serves encryption, decryption, header
 * inspection and permission queries. initConfig must run first. It builds the ApiService and calls
 * loadPolicy, which fills the key, the algorithm, the account and level maps and the
 * FileEncryptor, then sets enable; it can also schedule a periodic re-download and reload. Most
 * public operations check enable and one bit of the SDK permission mask, then hand off to
 * FileEncryptor or a Drm*Stream wrapper using the shared key. Permission queries combine local
 * owner, secret-level and per-file grant rules, and fall back to the server.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.ApiService;
import cn.net.calladex.edi.api.ApiServiceImpl;
import cn.net.calladex.edi.api.DrmServer;
import cn.net.calladex.edi.api.MbInfo;
import cn.net.calladex.edi.api.SearchAccountResult;
import cn.net.calladex.edi.crypto.DrmDecryptInputStream;
import cn.net.calladex.edi.crypto.DrmDecryptOutputStream;
import cn.net.calladex.edi.crypto.DrmEncryptInputStream;
import cn.net.calladex.edi.crypto.DrmEncryptOutputStream;
import cn.net.calladex.edi.crypto.DrmSupplierEncryptOutputStream;
import cn.net.calladex.edi.crypto.FileEncryptor;
import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.builder.SupplierFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmExtInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.header.reader.MbFileInfo;
import cn.net.calladex.edi.policy.Account;
import cn.net.calladex.edi.policy.Department;
import cn.net.calladex.edi.policy.SdkAccount;
import cn.net.calladex.edi.policy.SdkInfo;
import cn.net.calladex.edi.policy.SdkPolicy;
import cn.net.calladex.edi.policy.SecretLevelInfo;
import cn.net.calladex.edi.policy.UserLevelAuthInfo;
import cn.net.calladex.edi.policy.UserLevelInfo;
import cn.net.calladex.edi.util.Base64;
import cn.net.calladex.edi.util.CryptoUtils;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.DsmLogger;
import cn.net.calladex.edi.util.FileHelper;
import cn.net.calladex.edi.util.FtMbLibrary;
import cn.net.calladex.edi.util.JsonHelper;
import cn.net.calladex.edi.util.RadixUtils;
import cn.net.calladex.edi.util.StringUtils;
import org.apache.commons.io.IOUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DrmAgentImpl implements DrmAgentInf {
	/**
	 * Bit flags tested against sdkInfo.getPermission() with a bitwise AND. For example, a mask of
	 * 3 grants ENCRYPT and DECRYPT but not DOC_READ, because 3 & 8 is 0.
	 */
	public static final int SDK_ENCRYPT = 1;
	public static final int SDK_DECRYPT = 2;
	public static final int SDK_LIMIT_DECRYPT = 4;
	public static final int SDK_DOC_READ = 8;

	private ApiService apiService;
	private FileEncryptor fileEncryptor;

	/**
	 * Stays false until loadPolicy finishes every step, and is reset to false on any load failure.
	 * This makes the guarded methods throw instead of running with a missing key or encryptor.
	 */
	private boolean enable = false;
	private SdkInfo sdkInfo;
	private String dynamicKey;
	/**
	 * Keyed by login name, while authNameAccounts holds the same accounts keyed by auth name. Both
	 * are cleared and rebuilt on every policy load, and a duplicate name keeps the last account
	 * seen.
	 */
	private Map<String, Account> accounts = new HashMap<String, Account>();
	/**
	 * Filled only through setDepartments; loadPolicy never touches it.
	 */
	private Map<Long, Department> departments = new HashMap<Long, Department>();
	private Map<String, Account> authNameAccounts = new HashMap<String, Account>();
	private Map<Integer, SecretLevelInfo> secretLevels = new HashMap<Integer, SecretLevelInfo>();
	private Map<Integer, UserLevelInfo> userLevels = new HashMap<Integer, UserLevelInfo>();
	/**
	 * Kept sorted by user level id so findUserLevelAuthInfo can binary-search it. It stays null
	 * until a policy with a non-empty list has loaded.
	 */
	private List<UserLevelAuthInfo> authInfos;
	private Set<String> apiKeys = new HashSet<String>();

	private static final Comparator<UserLevelAuthInfo> UserLevelAuthInfoComparator = new SortUserLevelAuthInfoByLevelId();
	/**
	 * Decoded from the hex key value in the policy and handed to every encryptor, decryptor and
	 * header builder in this class.
	 */
	private byte[] key;
	private byte algorithm;
	private DrmAgentConfig config;

	private ScheduledExecutorService scheduler;

	/**
	 * Sets the logger path first so that policy failures are logged under the policy directory.
	 * The API service must exist before loadPolicy, because a missing policy file triggers a
	 * download. A refresh interval of zero or less means the policy is loaded only once.
	 */
	public void initConfig(DrmAgentConfig config) throws DrmException {
		this.config = config;

		DsmLogger.setPath(config.getPolicyPath());
		initDrmApiService();
		loadPolicy();

		if (config.getPolicyRefreshInterval() > 0) {
			scheduleUpdateSdkPolicy();
		}
	}

	private void initDrmApiService() {
		DrmServer drmServer = new DrmServer(config.getServerIp(), config.getPort(), config.isSecure(), config.getUserId(), config.getPassword(), config.getPath());
		apiService = new ApiServiceImpl(drmServer);
	}

	/**
	 * Reads the "sdk.policy" entry from the zip (entry names decoded as GBK), decrypts it with
	 * CryptoUtils and parses the UTF-8 JSON into an SdkPolicy. Synchronized so that a scheduled
	 * reload cannot interleave with findAccount or verifyApiKey while the maps are being rebuilt.
	 */
	private synchronized void loadPolicy() throws DrmException {
		File policyFile = new File(config.getPolicyPath() + File.separator + "sdk.policy.dat");
		// If the download does not produce the file, opening the ZipFile fails and the catch block
		// below handles it like any other invalid policy.
		if (!policyFile.exists()) {
			downloadPolicy(policyFile);
		}

		ZipFile zipFile = null;
		InputStream is = null;
		try {
			zipFile = new ZipFile(policyFile, "GBK");
			ZipArchiveEntry zipEntry = zipFile.getEntry("sdk.policy");
			if (zipEntry == null) {
				throw new DrmException("SDK init error:invalid policy file.");
			}
			is = zipFile.getInputStream(zipEntry);
			byte[] decryptData = CryptoUtils.decrypt(is, "POLICY_KEY_PLACEHOLDER", (byte) 0);
			String decryptDataAsString = new String(decryptData, "UTF-8");

			SdkPolicy sdkPolicy = JsonHelper.fromJson(decryptDataAsString, SdkPolicy.class);
			if (sdkPolicy == null) {
				throw new DrmException("SDK init error:invalid policy data.");
			}
			SdkInfo sdkInfo = sdkPolicy.getSdkInfo();
			// An exact match of user id and password against the policy login passes directly;
			// otherwise the extended login map must contain the user.
			if (config.getUserId().equals(sdkInfo.getLoginName()) && config.getPassword().equals(sdkInfo.getPassword())) {
				//pass
			}
			else {
				if (sdkInfo.getExtendsLoginInfo() == null || sdkInfo.getExtendsLoginInfo().isEmpty()) {
					throw new DrmException("SDK init error:login failed.");
				}
				// Extended logins store each password as a hex MD5 digest. The configured password
				// is hashed from its default-charset bytes and compared with the value stored for
				// the same user id.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(config.getPassword().getBytes());
				byte[] digest = md.digest();
				String md5Password = RadixUtils.bytesToHexString(digest);

				boolean extAuth = false;
				for (Map.Entry<String, String> entry : sdkInfo.getExtendsLoginInfo().entrySet()) {
					if (config.getUserId().equals(entry.getKey()) && md5Password.equals(entry.getValue())) {
						extAuth = true;
						break;
					}
				}
				if (!extAuth) {
					throw new DrmException("SDK init error:ext login failed.");
				}
			}

			// State is assigned only after the login check passes, so a failed check leaves the
			// previous fields in place but with enable cleared.
			this.sdkInfo = sdkInfo;
			dynamicKey = sdkPolicy.getDynamicKey();
			key = RadixUtils.hexStringToBytes(sdkPolicy.getKeyInfo().getValue());
			algorithm = (byte) sdkPolicy.getKeyInfo().getAlgorithm();
			setAccounts(sdkPolicy.getAccounts());
			setAuthInfos(sdkPolicy.getAuthInfos());
			setSecretLevels(sdkPolicy.getSecretLevelInfos());
			setUserLevels(sdkPolicy.getUserLevelInfos());

			// Rebuilt from scratch on each load; accounts without an api key are skipped.
			apiKeys.clear();
			List<SdkAccount> sdkAccounts = sdkPolicy.getSdkAccounts();
			if (sdkAccounts != null && !sdkAccounts.isEmpty()) {
				for (SdkAccount sdkAccount : sdkAccounts) {
					if (sdkAccount.getApiKey() != null) {
						apiKeys.add(sdkAccount.getApiKey());
					}
				}
			}

			// A new encryptor is created on every load so that it uses the current sdkInfo and
			// algorithm.
			fileEncryptor = new FileEncryptorImpl(sdkInfo, algorithm);

			enable = true;
		} catch (Exception e) {
			DsmLogger.info(e);
			enable = false;
			e.printStackTrace();
			policyFile.delete();
			throw new DrmException("SDK init error:invalid policy dat.");
		} finally {
			IOUtils.closeQuietly(zipFile);
			IOUtils.closeQuietly(is);
		}

	}

	/**
	 * Uses a single-thread executor with an initial delay of 0, so the first refresh runs straight
	 * after initConfig's own load and then repeats every interval minutes.
	 */
	private void scheduleUpdateSdkPolicy() {
		DsmLogger.info("begin to scheduleUpdateSdkPolicy:" + config.getPolicyRefreshInterval() + "/m");

		scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					File policyFile = new File(config.getPolicyPath() + File.separator + "sdk.policy.dat");
					// The file is re-parsed only when the server reports an update. Exceptions are
					// caught and logged because an exception escaping a scheduleAtFixedRate task
					// would cancel all later runs.
					boolean update = downloadPolicy(policyFile);
					if (update) {
						loadPolicy(); //update local policy info
					}
					DsmLogger.info("refreshed local policy succesfully.");
				} catch (Exception e) {
					DsmLogger.info(e);
				}
			}
		}, 0, config.getPolicyRefreshInterval(), TimeUnit.MINUTES);
	}

	/**
	 * Interrupts a refresh that is in progress; does nothing when no refresh was scheduled.
	 */
	public void close() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	public DrmAgentConfig getConfig() {
		return config;
	}

	/**
	 * Clears both maps even when the new list is empty. In contrast, setSecretLevels and
	 * setUserLevels keep their old entries in that case.
	 */
	private void setAccounts(List<Account> accounts) {
		this.accounts.clear();
		authNameAccounts.clear();
		if (accounts == null || accounts.isEmpty())
			return;
		for (Account account : accounts) {
			this.accounts.put(account.getLoginName(), account);
			if (account.getAuthName() != null) {
				authNameAccounts.put(account.getAuthName(), account);
			}
		}
	}

	/**
	 * A null or empty list keeps the previous authInfos. The list passed in is sorted in place and
	 * then kept.
	 */
	private void setAuthInfos(List<UserLevelAuthInfo> authInfos) {
		if (authInfos == null || authInfos.isEmpty())
			return;
		this.authInfos = authInfos;
		Collections.sort(this.authInfos, UserLevelAuthInfoComparator);
	}

	public SdkInfo getSdkInfo() {
		return sdkInfo;
	}

	/**
	 * True when any requested bit overlaps the SDK mask, so a combined argument means "any of". It
	 * needs sdkInfo to have been set by a successful loadPolicy.
	 */
	private boolean verifyPermission(int verifyPermission) {
		return (sdkInfo.getPermission() & verifyPermission) != 0;
	}

	/**
	 * Serializes the header info from getDrmFileInfo as JSON, so it fails in the same cases.
	 */
	public String getEncryptFileInfo(File srcFile) throws DrmException {
		DrmFileInfo fileInfo = getDrmFileInfo(srcFile);
		return JsonHelper.toJson(fileInfo);
	}

	/**
	 * Returns 0 for plaintext files or when no header could be read, instead of throwing. Unlike
	 * most methods it does not check enable.
	 */
	public int getFilePermission(File file, String loginName) throws DrmException {
		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		int permission = 0;
		if (file == null || !file.exists() || file.isDirectory()) {
			throw new DrmException("无效参数,文件不存在!");
		}
		try {
			byte[] fileHeader = DrmFileUtils.readHeadData(file);
			if (fileHeader != null) {
				DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
				if (header.isEncryptFile()) {
					permission = getFilePermission(fileHeader, loginName);
				}
			}
		} catch (IOException e) {
			throw new DrmException(e);
		}
		return permission;
	}

	private void verifyEncryptPermission() throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}
	}

	/**
	 * Refuses input that is already encrypted. authorId is normalized by matchAccountName: an auth
	 * name becomes its account's login name, and an unknown name is kept as given. The department
	 * is always 0.
	 */
	public long encryptBasicFile(File srcFile, String authorId, int secretLevelId) throws DrmException {
		verifyEncryptPermission();

		if (isEncrypted(srcFile)) {
			throw new DrmException(srcFile.getAbsolutePath() + "是密文，不可再次加密!");
		}

		authorId = matchAccountName(authorId);
		BasicFileHead basicFileHead = new BasicFileHead(authorId, 0, secretLevelId);
		return fileEncryptor.encryptFile(srcFile, basicFileHead, key);
	}

	/**
	 * The stream variants skip both the already-encrypted check and name matching, so ownerId is
	 * stored exactly as passed.
	 */
	public OutputStream encryptBasicStream(OutputStream outputStream, String ownerId, int secretLevelId) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId);
	}

	public InputStream encryptBasicStream(InputStream inputStream, String ownerId, int secretLevelId) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptInputStream(inputStream, key, algorithm, ownerId, secretLevelId);
	}

	/**
	 * Unlike encryptBasicFile, this normalizes authUserId and leaves authorId as passed.
	 */
	public long encryptAuthFile(File srcFile, String authorId, int secretLevelId, String authUserId, int permission, Date startTime, Date endTime, boolean supportScreenWaterMark,
			boolean supportPrintWaterMark) throws DrmException {
		verifyEncryptPermission();
		if (isEncrypted(srcFile)) {
			throw new DrmException(srcFile.getAbsolutePath() + "是密文，不可再次加密!");
		}

		authUserId = matchAccountName(authUserId);
		AuthFileHead authFileHead = new AuthFileHead(authorId, 0, secretLevelId, authUserId, permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
		return fileEncryptor.encryptFile(srcFile, authFileHead, key);
	}

	public OutputStream encryptAuthStream(OutputStream outputStream, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime, Date endTime,
			boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId, authUserId, permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
	}

	public InputStream encryptAuthStream(InputStream inputStream, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime, Date endTime,
			boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptInputStream(inputStream, key, algorithm, ownerId, secretLevelId, authUserId, permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
	}

	/**
	 * Supplier streams always carry both watermark flags as false.
	 */
	public OutputStream encryptSupplierStream(OutputStream outputStream, String ownerId, int secretLevelId, String[] supplierId, int permission, Date startTime, Date endTime,
			int openLimit) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}
		return new DrmSupplierEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId, supplierId, permission, startTime, endTime, false, false, openLimit);
	}

	public List<SearchAccountResult> listAllSuppliers() throws DrmException {
		return apiService.listAllSuppliers();
	}

	/**
	 * Works the other way round from the other encrypt methods: the source must already be
	 * encrypted. Author, department, secret level and any existing auth grant are copied into the
	 * supplier header, with the stored int flags turned into booleans when equal to 1. The file is
	 * then decrypted in place and re-encrypted with the new header, so the old header has to be
	 * read before decrypt runs.
	 */
	public long encryptSupplierFile(File srcFile, String[] supplierId, int permission, Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark,
			int openLimit) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}
		if (!isEncrypted(srcFile)) {
			throw new DrmException(srcFile.getAbsolutePath() + "明文不可以制作供应商文件");
		}
		DrmFileInfo drmFileInfo = getDrmFileInfo(srcFile);
		SupplierFileHead supplierFileHead = null;
		if (drmFileInfo.getDrmExtInfo() instanceof AuthFileInfo) {
			AuthFileInfo authFileInfo = (AuthFileInfo) drmFileInfo.getDrmExtInfo();
			supplierFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(), drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), true, authFileInfo.getAuthUserId(), authFileInfo.getPermission(),
					authFileInfo.getStartTime(), authFileInfo.getEndTime(), authFileInfo.getSupportScreenWaterMark() == 1, authFileInfo.getSupportPrintWaterMark() == 1, supplierId, permission, startTime,
					endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);
		} else {
			supplierFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(), drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), false, null, 0, null, null, false, false, supplierId, permission,
					startTime, endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);
		}
		decrypt(srcFile);
		return fileEncryptor.encryptFile(srcFile, supplierFileHead, key);
	}

	/**
	 * Uses the same guards as encryptAuthFile but builds a WatermarkHead that records download
	 * time, addresses and extra info.
	 */
	public long encryptWatermarkAuthFile(File srcFile, String authorId, int secretLevelId, String authUserId, int permission, Date downloadTime, String ipAddr, String macAddr, String extInfo)
			throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}

		if (isEncrypted(srcFile)) {
			throw new DrmException(srcFile.getAbsolutePath() + "是密文，不可再次加密!");
		}

		authUserId = matchAccountName(authUserId);
		WatermarkHead watermarkHead = new WatermarkHead(authorId, 0, secretLevelId, authUserId, permission, downloadTime, ipAddr, macAddr, extInfo);
		return fileEncryptor.encryptFile(srcFile, watermarkHead, key);
	}

	/**
	 * Stream form of the watermark header; it normalizes authUserId but does not check whether the
	 * output is already encrypted.
	 */
	public OutputStream encryptWatermarkAuthString(OutputStream out, String ownerId, int secretLevelId, String authUserId, int permission, Date downloadTime, String ipAddr, String macAddr,
			String extInfo) throws DrmException {
		verifyEncryptPermission();
		authUserId = matchAccountName(authUserId);
		return new DrmEncryptOutputStream(out, key, algorithm, ownerId, secretLevelId, authUserId, permission, downloadTime, ipAddr, macAddr, extInfo);
	}

	/**
	 * Requires DECRYPT strictly, whereas decrypt(InputStream, OutputStream) and decrypt(File) also
	 * accept LIMIT_DECRYPT.
	 */
	public OutputStream decrypt(OutputStream out) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_DECRYPT)) {
			throw new DrmException("without DECRYPT permission, please contact administrator.");
		}
		return new DrmDecryptOutputStream(out, key);
	}

	public InputStream decrypt(InputStream in) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DECRYPT)) {
			throw new DrmException("without DECRYPT permission, please contact administrator.");
		}

		try {
			return new DrmDecryptInputStream(in, key);
		} catch (IOException e) {
			throw new DrmException(e);
		} catch (InvalidKeyException e) {
			throw new DrmException(e);
		}
	}

	/**
	 * Files under 256 bytes count as plaintext without being read. Header read or parse errors are
	 * reported as false, while a missing file or a directory throws.
	 */
	public boolean isEncrypted(File file) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (file == null || !file.exists() || file.isDirectory()) {
			throw new DrmException("无效参数,文件不存在!");
		}

		if (file.length() < 256) {
			return false;
		}

		try {
			byte[] fileHeader = DrmFileUtils.readHeadData(file);
			DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
			return header.isEncryptFile();
		} catch (IOException e) {
			return false;
		} catch (DrmException e) {
			return false;
		}
	}

	/**
	 * A header shorter than 256 bytes yields false. Unlike the File variant, IO errors are thrown
	 * as DrmException.
	 */
	public boolean isEncrypted(InputStream inputStream) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		try {
			byte[] fileHeader = DrmFileUtils.readHeadData(inputStream);
			if (fileHeader.length != 256) {
				return false;
			}
			DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
			return header.isEncryptFile();
		} catch (IOException e) {
			throw new DrmException(e.getMessage(), e);
		}
	}

	public long decrypt(InputStream is, OutputStream os) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
			throw new DrmException("without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
		}

		return fileEncryptor.decrypt(is, os, key);
	}

	public long decrypt(File srcFile) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
			throw new DrmException("without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
		}

		return fileEncryptor.decrypt(srcFile, key);
	}

	/**
	 * Both plaintext cases throw. The catch wraps even its own "not encrypted" DrmException, so
	 * callers receive a wrapped exception.
	 */
	public DrmFileInfo getDrmFileInfo(File srcFile) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("need DOC_READ permission, please contact administrator.");
		}

		if (srcFile.length() < 256) {
			throw new DrmException(srcFile.getAbsolutePath() + " 不是密文!");
		}

		try {
			byte[] fileHeader = DrmFileUtils.readHeadData(srcFile);
			DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
			if (!header.isEncryptFile()) {
				throw new DrmException(srcFile.getAbsolutePath() + " 不是密文!");
			}
			return header.readFileInfo();
		} catch (IOException e) {
			throw new DrmException(e);
		} catch (DrmException e) {
			throw new DrmException(e);
		}
	}

	/**
	 * Encrypts with the caller's fileKey rather than the agent key, so the caller must supply a
	 * body key, for example one from generatorFileKey.
	 */
	public byte[] encrypt(byte[] data, byte[] fileKey) throws DrmException, InvalidKeyException, IOException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}

		return fileEncryptor.encrypt(data, fileKey);
	}

	/**
	 * Derives the body key from the header's key and the agent key. It is gated by the decrypt
	 * permissions, not by ENCRYPT.
	 */
	public byte[] generatorFileKey(FileHeadBuilder header) throws DrmException, InvalidKeyException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
			throw new DrmException("without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
		}

		return fileEncryptor.generateBodyKey(header.getHeaderKey(), key);
	}

	/**
	 * The header must be exactly 256 bytes or this throws. Unlike the File variant, it also
	 * requires DOC_READ.
	 */
	public boolean isEncrypted(byte[] fileHeader) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		if (fileHeader.length != 256) {
			throw new DrmException("invalid header length. it's must be 256 bytes");
		}

		DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
		return header.isEncryptFile();
	}

	public DrmFileInfo getDrmFileInfo(byte[] fileHeader) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		if (fileHeader.length != 256) {
			throw new DrmException("invalid header length. it's must be 256 bytes");
		}

		DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
		return header.readFileInfo();
	}

	/**
	 * Returns the header bytes the builder produces with the agent key and algorithm.
	 */
	public byte[] digestHeader(FileHeadBuilder header) throws DrmException, InvalidKeyException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}

		if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
			throw new DrmException("without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
		}

		return header.getHeader(key, algorithm);
	}

	/**
	 * Returns the server's update flag. loadPolicy ignores it; the scheduler uses it to decide
	 * whether to reload.
	 */
	public boolean downloadPolicy(File policyFile) throws DrmException {
		return apiService.updateSdkPolicyFile(policyFile);
	}

	/**
	 * ORs together up to three local sources: owner permission, the permission for the file's
	 * secret level, and a still-valid grant for this user. For example, owner 1, level 4 and grant
	 * 2 give 7. The server is asked only when the local result is 0. A server failure is logged
	 * and 0 is returned. The header length and the encrypted flag are not checked here.
	 */
	public int getFilePermission(byte[] headerData, String loginName) throws DrmException {
		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		int permission = 0;
		DrmFileHeadReader header = new DrmFileHeadReader(headerData);
		DrmFileInfo drmFileInfo = header.readFileInfo();

		Account account = findAccount(loginName);
		if (account != null) {
			UserLevelAuthInfo userLevelAuthInfo = findUserLevelAuthInfo(account.getUserLevelId());
			if (userLevelAuthInfo != null) {
				//set owner permission
				String owner = drmFileInfo.getAuthorId();
				// The owner matches either the account's login name or the name as passed, so a
				// lookup by auth name also matches a file whose author was stored under that auth
				// name.
				if (owner != null && !"".equals(owner) && (account.getLoginName().equals(owner) || loginName.equals(owner))) {
					permission |= userLevelAuthInfo.getOwnerPermission();
				}
				//set secretLevel permission
				int secretLevelId = drmFileInfo.getSecretLevelId();
				List<UserLevelAuthInfo.SecretLevelAuth> secretLevelAuths = userLevelAuthInfo.getSecretLevelAuth();
				if (secretLevelAuths != null && !secretLevelAuths.isEmpty()) {
					for (UserLevelAuthInfo.SecretLevelAuth secretLevelAuth : secretLevelAuths) {
						// Only the first entry for the file's secret level is used.
						if (secretLevelAuth.getLevel() == secretLevelId) {
							permission |= secretLevelAuth.getPermission();
							break;
						}
					}
				}
			}
		}

		DrmExtInfo drmExtInfo = drmFileInfo.getDrmExtInfo();
		if (drmExtInfo != null && drmExtInfo instanceof AuthFileInfo) {
			AuthFileInfo authFileInfo = (AuthFileInfo) drmExtInfo;
			boolean expired = false;
			Date now = new Date();
			Date startTime = authFileInfo.getStartTime();
			// Outside the start to end window the grant counts as expired, and a null bound leaves
			// that side open. The grant applies only when loginName exactly equals authUserId,
			// with no account-name mapping.
			if (startTime != null && now.before(startTime)) {
				expired = true;
			}

			Date endTime = authFileInfo.getEndTime();
			if (endTime != null && now.after(endTime)) {
				expired = true;
			}

			String authUserId = authFileInfo.getAuthUserId();
			if (!expired && authUserId != null && loginName != null && loginName.equals(authUserId)) {
				permission |= authFileInfo.getPermission();
			}
		}

		if (permission == 0) {
			//find remote permission
			try {
				String base64FileHeader = Base64.encode(headerData);
				permission = apiService.findFilePermission(loginName, base64FileHeader, null);
			} catch (Exception e) {
				DsmLogger.getLog().info("read remote permission error:" + e.getMessage());
			}
		}
		return permission;
	}

	/**
	 * Any exception, including a DrmException from the byte[] overload, is wrapped again.
	 */
	public boolean hasReadPermission(File file, String loginName) throws DrmException {
		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		try {
			byte[] fileHeader = DrmFileUtils.readHeadData(file);
			return hasReadPermission(fileHeader, loginName);
		} catch (Exception e) {
			throw new DrmException(e);
		}
	}

	public boolean hasReadPermission(byte[] fileHeader, String loginName) throws DrmException {
		DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);

		if (!header.isEncryptFile()) {
			throw new DrmException("非有效密文");
		}

		DrmFileInfo drmFileInfo = header.readFileInfo();

		int secretLevel = drmFileInfo.getSecretLevelId();
		// Decided before any account or permission lookup, so levels in the first group return
		// true for any login name, even one missing from the policy.
		if (secretLevel == 5 || secretLevel == 2 || secretLevel == 1 || secretLevel == 9 || secretLevel == 20 || secretLevel == 6) { // 这些密级直接判定为有读权限
			return true;
		} else if ((secretLevel == 3) || (secretLevel == 7) || (secretLevel == 10) || (secretLevel == 11)) { // 这些密级按本地及远程权限判断
			return hasReadPermissionDefault(fileHeader, loginName);
		} else {
			return false; // 其他密级一律判定为无权限
		}
	}

	/**
	 * Returns true as soon as the accumulated mask has bit 1 set. The check runs after the owner
	 * step, after the secret-level step and after the grant step. For example, an owner permission
	 * of 6 plus a level permission of 1 returns true at the second check. Otherwise the server
	 * decides, and unlike getFilePermission a server failure propagates as DrmException.
	 */
	public boolean hasReadPermissionDefault(byte[] fileHeader, String loginName) throws DrmException {
		try {
			DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
			if (!header.isEncryptFile()) {
				throw new DrmException("文件头不是密文!");
			}
			DrmFileInfo drmFileInfo = header.readFileInfo();

			Account account = findAccount(loginName);
			int permission = 0;
			if (account != null) {
				UserLevelAuthInfo userLevelAuthInfo = findUserLevelAuthInfo(account.getUserLevelId());
				if (userLevelAuthInfo != null) {
					//set owner permission
					String owner = drmFileInfo.getAuthorId();
					if (owner != null && !"".equals(owner) && (account.getLoginName().equals(owner) || loginName.equals(owner))) {
						permission |= userLevelAuthInfo.getOwnerPermission();
					}

					if ((permission & 1) != 0) {
						return true;
					}

					//set secretLevel permission
					int secretLevelId = drmFileInfo.getSecretLevelId();
					List<UserLevelAuthInfo.SecretLevelAuth> secretLevelAuths = userLevelAuthInfo.getSecretLevelAuth();
					if (secretLevelAuths != null && !secretLevelAuths.isEmpty()) {
						for (UserLevelAuthInfo.SecretLevelAuth secretLevelAuth : secretLevelAuths) {
							if (secretLevelAuth.getLevel() == secretLevelId) {
								permission |= secretLevelAuth.getPermission();
								break;
							}
						}
					}
					if ((permission & 1) != 0) {
						return true;
					}
				}
			}
			DrmExtInfo drmExtInfo = drmFileInfo.getDrmExtInfo();
			if (drmExtInfo != null && drmExtInfo instanceof AuthFileInfo) {
				AuthFileInfo authFileInfo = (AuthFileInfo) drmExtInfo;
				boolean expired = false;
				Date now = new Date();
				Date startTime = authFileInfo.getStartTime();
				if (startTime != null && now.before(startTime)) {
					expired = true;
				}
				Date endTime = authFileInfo.getEndTime();
				if (endTime != null && now.after(endTime)) {
					expired = true;
				}
				String authUserId = authFileInfo.getAuthUserId();
				if (!expired && authUserId != null && loginName != null && loginName.equals(authUserId)) {
					permission |= authFileInfo.getPermission();
				}
				if ((permission & 1) != 0) {
					return true;
				}
			}

			//find remote permission
			String base64FileHeader = Base64.encode(fileHeader);
			return apiService.hasReadPermission(loginName, base64FileHeader);
		} catch (Exception e) {
			throw new DrmException(e);
		}
	}

	/**
	 * Synchronized with loadPolicy, so a check never sees the set halfway through its rebuild.
	 */
	public synchronized boolean verifyApiKey(String apiKey) {
		return apiKeys.contains(apiKey);
	}

	public OutputStream encryptMbStream(OutputStream outputStream, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptOutputStream(outputStream, key, algorithm, fileUuid, ownerId, secretLevelId, ruleId);
	}

	public InputStream encryptMbStream(InputStream inputStream, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException {
		verifyEncryptPermission();
		return new DrmEncryptInputStream(inputStream, key, algorithm, fileUuid, ownerId, secretLevelId, ruleId);
	}

	/**
	 * A blank fileUuid passes null to the encryptor; any other value is converted to bytes by
	 * DrmUUID.
	 */
	public long encryptMbFile(File srcFile, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException {
		if (!enable) {
			throw new DrmException("SDK未初始化!");
		}
		if (!verifyPermission(SDK_ENCRYPT)) {
			throw new DrmException("without ENCRYPT permission, please contact administrator.");
		}

		if (isEncrypted(srcFile)) {
			throw new DrmException(srcFile.getAbsolutePath() + "是密文，不可再次加密!");
		}

		MbFileHead mbFileHead = new MbFileHead(ownerId, secretLevelId, ruleId);
		byte[] bFileUuid = null;
		if (StringUtils.isNotBlank(fileUuid)) {
			bFileUuid = DrmUUID.UUID2bytes(fileUuid);
		}
		return fileEncryptor.encryptFile(srcFile, mbFileHead, bFileUuid, key);
	}

	/**
	 * Never throws; failures become error codes. 1 means a missing file or a directory, 2 an
	 * unreadable file, 4 no file info or an info type other than MbFileInfo, and 5 any exception,
	 * including the agent not being enabled, since isEncrypted throws then. For plaintext, the
	 * native dsmread fills a 256-byte header, and a non-zero return r is reported as 50 + r; for
	 * example, r = 3 gives 53.
	 */
	public MbInfo readMbInfo(File file) {
		if (file == null || file.isDirectory() || !file.exists()) {
			return MbInfo.error(1);
		}

		if (!file.canRead()) {
			return MbInfo.error(2);
		}

		try {
			byte[] fileHeader = null;
			if (isEncrypted(file)) {
				fileHeader = DrmFileUtils.readHeadData(file);
			} else {
				fileHeader = new byte[256];
				final int ret = FtMbLibrary.INSTANCE.dsmread(file.getAbsolutePath(), fileHeader, 256);
				if (ret != 0) {
					return MbInfo.error(50 + ret);
				}
			}

			DrmFileHeadReader drmFileHeadReader = new DrmFileHeadReader(fileHeader);
			DrmFileInfo drmFileInfo = drmFileHeadReader.readFileInfo();
			if (drmFileInfo == null) {
				return MbInfo.error(4);
			}

			DrmExtInfo drmExtInfo = drmFileInfo.getDrmExtInfo();
			if (drmExtInfo instanceof MbFileInfo) {
				MbFileInfo mbFileInfo = (MbFileInfo) drmExtInfo;
				return new MbInfo(drmFileInfo.getFileUUID(), drmFileInfo.getAuthorId(), drmFileInfo.getSecretLevelId(), mbFileInfo.getRuleId(), mbFileInfo.getStartKeepSecret());
			} else {
				return MbInfo.error(4);
			}
		} catch (Exception e) {
			return MbInfo.error(5);
		}
	}

	/**
	 * Sends the Base64 header and the file's MD5 to the server. A DrmException is rethrown
	 * unchanged; other exceptions are wrapped.
	 */
	public int getRemoteFilePermission(File file, String loginName) throws DrmException {
		if (!verifyPermission(SDK_DOC_READ)) {
			throw new DrmException("without DOC_READ permission, please contact administrator.");
		}

		if (!isEncrypted(file)) {
			throw new DrmException(file.getAbsolutePath() + " 不是密文!");
		}

		try {
			String base64FileHeader = Base64.encode(DrmFileUtils.readHeadData(file));
			String fileMd5 = FileHelper.getFileMD5Hash(file);
			return apiService.findFilePermission(loginName, base64FileHeader, fileMd5);
		} catch (DrmException e) {
			throw e;
		} catch (Exception e) {
			throw new DrmException(e);
		}
	}

	/**
	 * Tries the login name first and then the auth name; returns null when neither matches.
	 */
	public synchronized Account findAccount(String loginName) {
		Account account = accounts.get(loginName);
		if (account == null) {
			account = authNameAccounts.get(loginName);
		}
		return account;
	}

	private String matchAccountName(String loginName) {
		Account account = findAccount(loginName);
		return account == null ? loginName : account.getLoginName();
	}

	/**
	 * Searches with a probe object that carries only the id. This relies on the sort done in
	 * setAuthInfos; a negative index means no match and returns null.
	 */
	private UserLevelAuthInfo findUserLevelAuthInfo(Long userLevelId) {
		if (authInfos == null) {
			return null;
		}
		UserLevelAuthInfo userLevelAuthInfo = new UserLevelAuthInfo(userLevelId);
		int index = Collections.binarySearch(authInfos, userLevelAuthInfo, UserLevelAuthInfoComparator);
		if (index > -1) {
			return authInfos.get(index);
		}
		return null;
	}

	/**
	 * Compares the ids explicitly instead of subtracting them, because a long difference cast to
	 * int could overflow and flip the sign.
	 */
	private static class SortUserLevelAuthInfoByLevelId implements Comparator<UserLevelAuthInfo> {
		public int compare(UserLevelAuthInfo o1, UserLevelAuthInfo o2) {
			long id1 = o1.getUserLevelId();
			long id2 = o2.getUserLevelId();
			if (id1 > id2) {
				return 1;
			} else if (id1 < id2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * A null or empty list keeps the existing departments; otherwise they are replaced, keyed by
	 * id.
	 */
	public void setDepartments(List<Department> departments) {
		if (departments == null || departments.isEmpty())
			return;
		this.departments.clear();
		for (Department department : departments) {
			this.departments.put(department.getId(), department);
		}
	}

	/**
	 * As with setUserLevels, an empty list leaves the previous levels in place; a duplicate level
	 * id keeps the last entry.
	 */
	private void setSecretLevels(List<SecretLevelInfo> levelInfos) {
		if (levelInfos == null || levelInfos.isEmpty())
			return;
		secretLevels.clear();
		for (SecretLevelInfo levelInfo : levelInfos) {
			secretLevels.put(levelInfo.getLevel(), levelInfo);
		}
	}

	private void setUserLevels(List<UserLevelInfo> levelInfos) {
		if (levelInfos == null || levelInfos.isEmpty())
			return;
		userLevels.clear();
		for (UserLevelInfo levelInfo : levelInfos) {
			userLevels.put(levelInfo.getLevel(), levelInfo);
		}
	}

	/**
	 * These lookups return null for an unknown id.
	 */
	public SecretLevelInfo getSecretLevel(int secretLevelId) {
		return secretLevels.get(secretLevelId);
	}

	public UserLevelInfo getUserLevel(int userLevelId) {
		return userLevels.get(userLevelId);
	}

	public Department getDepartment(Long departmentId) {
		return departments.get(departmentId);
	}

	/**
	 * Returns a live view of the internal map. A reload clears and refills that same map, so a
	 * collection the caller holds shows the new contents.
	 */
	public Collection<Account> findAllAccounts() {
		return accounts.values();
	}

	public Collection<SecretLevelInfo> findAllSecretLevels() {
		return secretLevels.values();
	}

	public Collection<UserLevelInfo> findAllUserLevels() {
		return userLevels.values();
	}

	public Collection<Department> findAllDepartments() {
		return departments.values();
	}

	/**
	 * Returns the MD5 of the key's hex text, written as upper-case hex. A digest failure is
	 * rethrown unchecked.
	 */
	public String getDigestKey() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] data = md5.digest(RadixUtils.bytesToHexString(key).getBytes());
			return RadixUtils.bytesToHexString(data).toUpperCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the value from the most recently loaded policy, or null before the first successful
	 * load.
	 */
	public String getDynamicKey() {
		return dynamicKey;
	}
}
