package com.baidu.music.common.database;

import android.content.Context;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Type: DAO
 * Name: BaseDao
 * Role: 数据库DAO基类
 * Usage:
 *        1.构造此类时，需要有一个子类的构造函数初始化泛型类的 entityClass 字段才行
 *        2.子类（如 UserDao）建议实现单例模式，以方便被使用者使用
 *        3.为了代码规范，并不是所有的方法都希望在子类展示在使用者面前，请在子类直接代理调用即可
 * Notice:
 *        无
 * </pre>
 */
public class BaseDao<T, PK extends Serializable> {
	public static final String TAG = BaseDao.class.getSimpleName();

	/** 持久对象的类别 */
	protected Class<T> entityClass;

	private MusicDb musicDb;

	/**
	 * Leaves musicDb and entityClass unset, so get, save and the other data methods need the
	 * two-argument constructor.
	 */
	public BaseDao() {
	}

	/**
	 * entityClass is handed to every lookup below, so results come back typed as T.
	 */
	public BaseDao(Context mContext, Class<T> entityClass) {
		if (musicDb == null) {
			musicDb = MusicDb.create(mContext);
		}
		this.entityClass = entityClass;
	}

	/**
	 * <pre>
	 * 根据主键获取数据（查询）
	 * &#064;param primaryKey 主键
	 * &#064;return T 完整对象
	 * </pre>
	 */
	public T get(PK primaryKey) {
		return musicDb.findById(primaryKey, entityClass);
	}

	/**
	 * <pre>
	 * 保存（插入）
	 * &#064;param entity 对象
	 * </pre>
	 */
	public void save(T entity) {
		musicDb.save(entity);
	}

	/**
	 * <pre>
	 * 更新
	 * &#064;param entity 对象
	 * </pre>
	 */
	public void update(T entity) {
		musicDb.update(entity);
	}

	/**
	 * <pre>
	 * 删除（以仅有主键值的对象）
	 * &#064;param entity 对象
	 * </pre>
	 */
	public void delete(T entity) {
		musicDb.delete(entity);
	}

	/**
	 * <pre>
	 * 删除（根据主键）
	 * &#064;param primaryKey 主键
	 * </pre>
	 */
	public void delete(PK primaryKey) {
		// Loads the full object by key first, then deletes through that object; both steps go
		// through musicDb.
		delete(get(primaryKey));
	}

	/**
	 * <pre>
	 * 根据属性查询
	 * &#064;param properties 属性
	 * &#064;return 对象集合
	 * </pre>
	 */
	public List<T> find(Map<String, Object> properties) {
		return musicDb.find(entityClass, properties);
	}

	/**
	 * <pre>
	 * 获取全部
	 * &#064;return List<T> 全部数据
	 * </pre>
	 */
	public List<T> findAll() {
		return musicDb.findAll(entityClass);
	}

	/**
	 * <pre>
	 * 排序
	 * &#064;return List<T> 全部数据
	 * </pre>
	 */
	public List<T> findAll(String orderBy) {
		return musicDb.findAll(entityClass, orderBy);
	}
}
