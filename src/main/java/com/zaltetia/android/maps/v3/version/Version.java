/*
 * Holds a static, newest-first list of release records built once in the static initializer and
 * answers queries by index into it, where index 0 is the current release. getReleaseInfo formats
 * either the current release alone or the full history as CRLF-separated text.
 */
package com.zaltetia.android.maps.v3.version;

import java.util.ArrayList;

public class Version {
	private static final ArrayList<VersionInfo> releases = new ArrayList<VersionInfo>();

	static {
		// Records must be added newest first, since getVersion() and the current-version marker
		// both read index 0.
		VersionRecord vr1 = new VersionRecord("3.2.0.1", "beta");
		vr1.addDescription("功能描述：");
		vr1.addDescription("1、解决GraphicsLayer添加到EzMapVMLayer下面时导致EzMapVMLayer渲染标注背景变黑的bug；");
		vr1.addDescription("2、修正DefaultInfoView字体颜色，加强显示对比度；");
		vr1.addDescription("3、解决瓦片图层无法加载离线数据包的bug；");
		vr1.addDescription("4、解决WMTSLayer无法显示透明图的bug。");
		releases.add(vr1);
		VersionRecord vr0 = new VersionRecord("3.2.0.0", "beta");
		vr0.addDescription("功能描述：");
		vr0.addDescription("1、在线栅格地图（WMTS）、矢量地图加载并显示，提供数据缓存功能");
		vr0.addDescription("2、离线地图（包括WMTS栅格和纯矢量）加载并显示，提供离线地图漫游显示功能");
		vr0.addDescription("3、提供内置地图控件，包括放大按钮、缩小按钮、地图比例尺");
		vr0.addDescription("4、提供多种地图事件监听器，包括地图单击事件、长按事件、地图变化事件、地图覆盖物选取事件");
		vr0.addDescription("5、提供地图平移、放大、缩小等操作功能，提供手势操作和接口操作两种方式");
		vr0.addDescription("6、提供地图覆盖物的绘制功能，包括：Marker、文本、折线、折面、圆、矩形等");
		vr0.addDescription("7、提供地图气泡框显示与控制");
		vr0.addDescription("8、提供定位显示功能，能够将外部提供的位置和精度等信息显示到地图上");
		vr0.addDescription("9、提供屏幕坐标和地图坐标转换、距离测量、坐标拾取等丰富的辅助性功能");
		vr0.addDescription("10、其他各种地图功能");
		releases.add(vr0);
	}

	public static String getVersion() {
		return releases.get(0).getVersion();
	}

	public static int getVersionCount() {
		return releases.size();
	}

	public static String getVersion(int i) {
		return releases.get(i).getVersion();
	}

	public static String[] getVersionDescription(int i) {
		return releases.get(i).getDescription();
	}

	public static String getVersionType(int i) {
		return releases.get(i).getType();
	}

	/**
	 * No record here has errors added, so each call returns an empty array.
	 */
	public static String[] getVersionErrors(int i) {
		return releases.get(i).getErrors();
	}

	public static String getReleaseInfo(Boolean current) {
		StringBuffer sb = new StringBuffer("");
		// Current release only: a "version type" heading followed by one unnumbered description
		// line per row.
		if (current) {
			VersionInfo vi = releases.get(0);
			sb.append(vi.getVersion() + " " + vi.getType());
			sb.append("\r\n");
			int size2 = vi.getDescription().length;
			for (int j = 0; j < size2; j++) {
				sb.append(vi.getDescription()[j]);
				sb.append("\r\n");
			}
		} else {
			int size = releases.size();
			for (int i = 0; i < size; i++) {
				VersionInfo vi = releases.get(i);
				sb.append(vi.getVersion() + " " + vi.getType());
				// Full history: index 0 gets the current-version marker, and description lines are
				// numbered from [1]. Records are separated by an extra blank-line pair, except
				// after the last one.
				if (i == 0) {
					sb.append("(*当前版本*)");
				}
				sb.append("\r\n");
				int size2 = vi.getDescription().length;
				for (int j = 0; j < size2; j++) {
					sb.append("[").append((j + 1)).append("]");
					sb.append(vi.getDescription()[j]);
					sb.append("\r\n");
				}
				if (i != size - 1) {
					sb.append("\r\n\r\n");
				}
			}
		}
		return sb.toString();
	}
}
