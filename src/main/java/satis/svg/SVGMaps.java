package satis.svg;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Supplies SVG markup as strings and live parameter values for SVG views. Callers parse the
 * strings into a DOM before SVGHelper can change elements by id.
 */
public interface SVGMaps {
	/**
	 * Находит Svg Объекта по его Id
	 * @param objectID Идентификатор объекта
	 * @return svg файл объекта
	 */
	public abstract String getSVGDeviceForObject(Long objectID);

	/**
	 * Показывает устройство
	 * @param type тип устройства
	 * @return svg
	 */
	public abstract String getSVGDeviceForType(int type);

	/**
	 * Вернет svg устройство, которое соответсвует данному типу устройства логическому устройству
	 * @param type тип устройства
	 * @param type_log тип логического устройства
	 * @return svg
	 */
	public abstract String getSVGDeviceForType(int type, int type_log);

	/**
	 * Покзывает устройство
	 * @param log_id логического устройства
	 * @return svg устройство
	 */
	public abstract String getSVGDeviceForLogical(Long log_id);

	/**
	 * Док по шаблону из файла
	 */
	public abstract String getSvgDefaultMap(Long mapID);

	/**
	 * Возвращает SVG Карту по оперделению
	 */
	public abstract String getSvgCard(Long cardID);

	/**
	 * Реальные данные по списку параметров
	 * @param Parameters - вектор параметров
	 */
	public abstract Hashtable getSvgRealParameter(Vector<String> Parameters);

	/**
	 * Вернет Пустой SVG Документв
	 */
	public abstract String getEmtyDocument();
}
