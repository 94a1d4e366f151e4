/*
 * Analyses a log of PG signal levels and returns the result as JSON. doExecute takes the log from
 * an uploaded multipart file, or from a fixed SigLevel.log under the user's home directory when a
 * "type" field of 0 is sent. getInputData parses each line into a timestamp and a value held in
 * InputData. calculate then slides a window over the values in time order, writing one row per
 * chosen window into OutputData with the sample and its drift rate (standard deviation over mean).
 * OutputData is a HashMap, so its "code", "message", "fileName", "fileSize" and "data" entries
 * become the JSON keys.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * PG信号レベル解析 Servlet
 */
public class PgLevelAnalyzingServlet extends ServletBase {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Response 用データ
	 */
	private static class OutputData extends HashMap<String, Object> {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * 解析処理の失敗を表すコード
		 */
		public static final short FAIL = 2;
		
		/**
		 * データが無いことを表すコード
		 */
		public static final short EMPTY = 1;
		
		/**
		 * 処理の正常終了を表すコード
		 */
		public static final short GOOD = 0;
		
		/**
		 * データ件数
		 */
		private long dataCnt = 0;
		
		/**
		 * 解析データ
		 */
		private List<List<Object>> data = null;
		
		public void setMessage(final String message) {
			put("message", message);
		}
		
		public void setCode(final short code) {
			put("code", code);
		}
		
		public void setFileName(final String fileName) {
			put("fileName", fileName);
		}
		
		public void setFileSize(final long size) {
			put("fileSize", size);
		}
		
		/**
		 * prepare must run before addData, because addData appends to the list created here.
		 */
		public void prepare() {
			data = new ArrayList<>();
			put("data", data);
		}
		
		/**
		 * Each row is [epoch millis, value to 3 significant digits, drift rate in percent to 2
		 * significant digits, or null when the average is zero].
		 */
		public void addData(final Date date, final Number value, final Number driftRate) {
			
			final List<Object> item = Arrays.asList(
					date.getTime(),
					getTrimedBigDecimal(value, 3),
					getTrimedBigDecimal(driftRate.doubleValue()*100, 2));
			
			data.add(item);
			
			if ((++dataCnt) == 2) {
				// 2件目のデータが出来た時点で正常終了コードを設定
				this.setCode(OutputData.GOOD);
			}
		}
		
		/**
		 * 指定した数値の精度が超過する場合、指定した精度の BigDecimal で返します。<br>
		 * 指定した精度以下の数値である場合には、そのままの BigDecimal で返します。
		 */
		private BigDecimal getTrimedBigDecimal(final Number number, final int targetPrecision) {
			
			// NaN or infinity, such as the drift rate of a zero average, has no BigDecimal: no value.
			if (!Double.isFinite(number.doubleValue())) {
				return null;
			}
			
			// new BigDecimal(double) keeps the exact binary value of the double, so a value such
			// as 0.1 carries dozens of digits and is nearly always trimmed below.
			BigDecimal bd = new BigDecimal(number.doubleValue());
			
			int scale = bd.scale();
			
			final int precision = bd.precision();
			if (precision <= targetPrecision) {
				// 指定した精度以下の場合、なにもしない
				return bd;
			}
			
			// The new scale keeps exactly targetPrecision significant digits. For example, 123.25
			// has unscaled value 12325, scale 2 and precision 5; with a target of 3 the new scale
			// is 3 + 2 - 5 = 0, and HALF_EVEN rounding gives 123.
			final int newScale = targetPrecision + scale - precision;
			bd = bd.setScale(newScale, RoundingMode.HALF_EVEN);
			
			return bd;
		}
	}
	
	/**
	 * 処理用入力データ
	 */
	private static class InputData {
		
		/** 行数 */
		private long lineCnt = 0;
		
		/** 不正パターンな行数 */
		private long invalidLine = 0;
		
		/** 正常ログ行数 */
		private long validLine = 0;
		
		/** 処理対象のデータ列 */
		private TreeMap<Date, Double> values = new TreeMap<>();
		
		/**
		 * 行数を+1、正常行数を+1します。
		 */
		public void countValid() {
			lineCnt++;
			validLine++;
		}
		
		/**
		 * 行数 +1、不正行数 +1
		 */
		public void countInvalid() {
			
			lineCnt++;
			invalidLine++;
		}
		
		/**
		 * 指定ログの PG信号レベルデータ をデータ列に加えます。<br>
		 * 同時に 行数 +1 / 正常ログ行数 +1 します。
		 * @param date 日付
		 * @param value レベル
		 */
		public void push(final Date date, final double value) {
			
			// A later line with the same timestamp replaces the stored value but still counts as
			// valid, so getValidLine() can exceed the number of stored values.
			values.put(date, value);
			
			countValid();
		}
		
		public long getLineCnt() {
			return lineCnt;
		}
		public long getInvalidLine() {
			return invalidLine;
		}
		public long getValidLine() {
			return validLine;
		}
		public TreeMap<Date, Double> getValues() {
			return values;
		}
		
		@Override
		public String toString() {
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("{");
			sb.append("lineCnt=");
			sb.append(lineCnt);
			sb.append(", validLine=");
			sb.append(validLine);
			sb.append(", invalidLine=");
			sb.append(invalidLine);
			sb.append(", values=");
			sb.append(values);
			sb.append("}");
			
			return sb.toString();
		}
	}
	
	/** SigLevel.log の ログ行 にマッチするパターン */
	private static final Pattern LOG_LINE_PTN = Pattern.compile("^(\\d{4}\\-\\d{2}\\-\\d{2} \\d{2}\\:\\d{2}\\:\\d{2}\\,\\d{3}) INFO\\s+\\-\\s+(\\S+)\\s*");
	
	/**
	 * SigLevelファイル中の日付文字列をパースする dateFormat
	 */
	private static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	
	
	/**
	 * コンストラクタ
	 */
	public PgLevelAnalyzingServlet() {
		super();
	}
	
	@Override
	protected Object execute(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		final Object data = doExecute(req, resp);
		
		resp.setContentType("text/html");
		
		final PrintWriter pw =new PrintWriter(
				new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
		pw.print(JSON.encode(data)
				.replace("<", "\\u003c")
				.replace(">", "\\u003e")
				.replace("&", "\\u0026"));
		pw.flush();
		pw.close();
		
		resp.flushBuffer();
		
		return null;
	}
	
	/**
	 * メイン処理。<br>
	 * 以下の事を行います。<br>
	 * - 送られてきたファイル又は指定されたファイルを読み込む<br>
	 * - ファイルを解析し、結果を返す<br>
	 */
	@SuppressWarnings("unchecked")
	protected Object doExecute(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		final OutputData outData = new OutputData();
		
		InputData inData = null;
		
		// multipart form データを解析
		final DiskFileItemFactory factory = new DiskFileItemFactory();
		// The limits are 10 × 1024 × 1024 = 10,485,760 bytes for the whole request and for each
		// file. The threshold decides whether an item is kept in memory or written to the temp
		// directory.
		factory.setSizeThreshold(1024 * 1024 * 10);
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
		
		final ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8");
		upload.setSizeMax(1024 * 1024 * 10);
		upload.setFileSizeMax(1024 * 1024 * 10);
		
		List<FileItem> items;
		try {
			items = upload.parseRequest(req);
		} catch (final FileUploadException e) {
			// Any upload parsing failure ends here, not only an oversize request, and it reports
			// the size message with FAIL.
			PGLog.error("FileUpload failed @ PG信号レベル解析", e);
			outData.setCode(OutputData.FAIL);
			outData.setMessage("選択されたファイルのサイズが大きすぎます...");
			return outData;
		}
		
		// EMPTY is what is returned when no log gets read, for example with no file item or with
		// an uploaded file of size 0.
		outData.setCode(OutputData.EMPTY);
		
		{// 解析対象データを得る
			boolean localLoad = false;
			
			for (final FileItem item : items) {
				if (item.isFormField()) {
					// 通常 form 要素
					final String fieldName = item.getFieldName();
					
					if ("type".equalsIgnoreCase(fieldName)) {
						
						// データタイプフラグ
						//   0: 端末のログファイル
						
						final int dataType = Integer.parseInt(item.getString());
						
						if (dataType == 0) {
							// 端末に保存されている、Radidasのデフォルトログを使用するらしい
							localLoad = true;
							// A type of 0 ends the scan, so a file item after this field is never
							// read. A file read before it is discarded when inData is reset below.
							break;
						}
						
					}
				} else { // ファイルフィールド
					
					if ("fileToUpload".equals(item.getFieldName())) {
						
						// ログファイルのアップロードだ！！！
						
						// ファイル名のセット
						outData.setFileName(item.getName());
						
						final long fileSize = item.getSize();
						outData.setFileSize(fileSize);
						if (fileSize <= 0) {
							// 空のファイルは読み込まない
							continue;
						}
						
						inData = getInputData(item.getInputStream(), "UTF-8");
						
						// getInputData returns null only on an I/O error; lines that fail to parse
						// are counted, not fatal.
						if (inData == null) {
							outData.setCode(OutputData.FAIL);
							outData.setMessage("データがうまく読めませんでした...");
							break;
						}
					}
				}
			}
			
			if (localLoad) {
				
				inData = null;
				
				final File userHome = new File(System.getProperty("user.home"));
				final File radidasHome = new File(userHome, "Radidas");
				final File logDir = new File(radidasHome, "log");
				
				final File log = new File(logDir, "SigLevel.log");
				
				if (log.isFile()) {
					outData.setFileName(log.getName());
					// getInputData closes this stream when it closes its reader.
					inData = getInputData(new FileInputStream(log), "UTF-8");
					if (inData == null) {
						outData.setCode(OutputData.FAIL);
						outData.setMessage("データがうまく読めませんでした...");
					}
				} else {
					outData.setCode(OutputData.FAIL);
					outData.setMessage("PG信号レベルファイルが所定の場所にないみたい...");
				}
			}
		}
		
		if (inData != null) {
			// データがあるときだけ 解析処理をする
			calculate(inData, outData);
		}
		
		
		return outData;
	}
	
	/**
	 * SigLevel.log のログデータからデータを読み込む処理を行います。
	 * @param input 指定したデータを読み込む Stream
	 * @param encoding データの 文字コード
	 * @return 引数で指定されたデータから読み込んだデータ。読み込み中に入出力エラーが発生した場合「null」となります。
	 */
	private InputData getInputData(final InputStream input, final String encoding) {
		
		/** 処理用入力データ */
		final InputData inData = new InputData();
		
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(input, encoding));
			
			String line = br.readLine();
			
			while (line != null) {
				
				// matches() needs the whole line to fit: a "yyyy-MM-dd HH:mm:ss,SSS" timestamp, "
				// INFO", a dash, then one non-blank token with only whitespace after it. Blank
				// lines and all other lines count as invalid.
				final Matcher matcher = LOG_LINE_PTN.matcher(line);
				if (matcher.matches()) {
					// ログ行だ
					
					Date logDate = null;
					
					try {
						// SimpleDateFormat keeps parse state in the instance, so the shared static
						// formatter is locked during each parse.
						synchronized (LOG_DATE_FORMAT) {
							logDate = LOG_DATE_FORMAT.parse(matcher.group(1));
						}
					} catch (final ParseException e) {
						inData.countInvalid();
						// Each early exit reads the next line itself, because continue skips the
						// readLine at the bottom of the loop.
						line = br.readLine();
						continue;
					}
					
					double value;
					try {
						value = Double.parseDouble(matcher.group(2));
					} catch (final NumberFormatException e) {
						inData.countInvalid();
						line = br.readLine();
						continue;
					}
					inData.push(logDate, value);
					
				} else {
					inData.countInvalid();
				}
				
				line = br.readLine();
			}
			
		} catch (IOException e) {
			PGLog.error("FileUpload failed @ PG信号レベル解析", e);
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// Do Nothing
				}
			}
		}
		
		return inData;
	}
	
	/**
	 * 与えられたデータから PG信号の解析を行います。<br>
	 * 既に {@link #getInputData(InputStream, String)} によってログデータの解析済みであることが前提となります。
	 * @param inData 解析済みの PG信号レベルデータ
	 * @param outData 結果を出力する先を指定します。
	 */
	private void calculate(final InputData inData, final OutputData outData) {
		
		// 最小データ数の設定
		final int MIN_SIZE = 10;
		
		// At most two bad lines are allowed. A third unparsable line fails the analysis however
		// many good lines there are.
		if (inData.getInvalidLine() > 2) {
			
			outData.setCode(OutputData.FAIL);
			outData.setMessage("データフォーマットがおかしいです。もしかしたら、データが壊れているのかもしれません...");
			
			return;
		}
		
		if (inData.getLineCnt() == 0) {
			outData.setCode(OutputData.EMPTY);
			
			return;
		}
		
		// Fewer than 10 valid lines fails. With one or two lines and none of them valid, the
		// format message is used; otherwise the too-few message is used.
		if (inData.getValidLine() < MIN_SIZE) {
			if (inData.getValidLine() == 0) {
				outData.setCode(OutputData.FAIL);
				outData.setMessage("データフォーマットがおかしいです。もしかしたら、データが壊れているのかもしれません...");
				
				return;
			}
			
			// 最小数より少ない
			outData.setCode(OutputData.FAIL);
			outData.setMessage("データの数が少なすぎです。５分間より長いデータが欲しいですぅ...");
			
			return;
		}
		
		// 通常の処理
		
		/** データ列 */
		final TreeMap<Date, Double> values = inData.getValues();
		
		/** 直近の値をキャッシュしておくリスト */
		final LinkedList<Double> cache = new LinkedList<>();
		
		/** 合計値 */
		double sum = 0.0;
		
		/** データ列の件数 */
		final int dataCnt = values.size();
		
		/** 基準とするデータ数 */
		int stdSize = MIN_SIZE;
		
		/** 出力するインターバル */
		int mod = 1;
	
		// データ件数に応じた基準データ数/出力タイミングを決める
		if (dataCnt > 100000) {
			// Large logs use a wider window and emit only every mod-th window. For example, 20,000
			// values give stdSize 50 and mod 5: there are 20,000 - 50 + 1 = 19,951 full windows,
			// numbered 0 to 19,950 by i, and rows go out for i = 0, 5, ..., 19,950, which is 3,991
			// rows.
			stdSize = 100;
			mod = 50;
		} else if (dataCnt > 10000) {
			stdSize = 50;
			mod = 5;
		}
		
		// Rows are added only once the cache holds stdSize values. If duplicate timestamps leave
		// fewer distinct values than stdSize, data stays empty and the code stays EMPTY.
		outData.prepare();
		
		int i = 0;
		
		for (final Date logDate : values.keySet()) {
			
			final double val = values.get(logDate);
			
			// 合計値を加算
			sum += val;
			// キャッシュに入れる
			cache.addLast(val);
			
			// サイズが超えたら押し出した分だけ合計値から引き去る
			while (cache.size() > stdSize) {
				// The running sum always equals the sum of the values in the cache, so the mean
				// needs no extra loop; only the variance walks the window.
				sum -= cache.removeFirst();
			}
			
			// 基準件数に達していれば計算を行う
			if (cache.size() == stdSize) {
				
				// 平均値の計算
				final double avg = sum / stdSize;
				
				// 分散の計算
				double variance = 0.0;
				
				// Dividing the squared differences by stdSize, not by stdSize - 1, gives the
				// population variance.
				for (Double d : cache) {
					// 分散の合計値に加算
					
					final double diff = d - avg;
					variance += (diff * diff);
				}
				
				// 分散平均値の計算
				variance /= stdSize;
				
				// 標準偏差の計算
				final double standardDeviation = Math.pow(variance, 0.5);
				
				// 処理タイミングがきたら、結果データに加える
				if (mod == 1 || (i % mod) == 0) {
					
					// ドリフト率 = σ / avg
					outData.addData(logDate, val, standardDeviation / avg);
				}
				
				// i counts only full windows, so the first row comes from the first window to
				// reach stdSize values. Each row carries that window's newest sample, not its
				// mean.
				i++;
			}
		}
	}
}
