package satis.treecontrol;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedInt;

import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.MessageNodes;
import satis.clienttree.MonitoringMessage;
import satis.redirector.TopicRedirectProxy;
import satis.server.ServerHelper;

/**
 * 
 * Сервис определения важности потомка для узла
 * 
 * 
 */
public class ChildSeverityMangerServiceImpl implements ChildSeverityMangerService {
	/** лог */
	private static Logger log = Logger.getLogger(ChildSeverityMangerService.class);

	/** признак работы потока */
	boolean isRunnig = false;

	/** список узлов */
	TreeSet<LogicalObject> elements = null;

	/** блокировка для доступа к списку */
	ReentrantReadWriteLock lock = null;

	/** для доступа к глобальному хранилищу */
	VirtualStorageProxy virtual = null;

	/** для рессылки сообщений об изменении данных */
	TopicRedirectProxy sender;

	/** число созданных потоков */
	SynchronizedInt threadCount;

	/** макимальное число потоков */
	int maxThreadCount = 3;

	/** сколько раз запускался */
	int invokeCount;

	/** время за сколько в сумме было отработано */
	long invokeTime;

	/** барьер для синхронизации потоков */
	CyclicBarrier barrier;

	/**
	 * если возвращает true, то поток работает, иначе остановлен
	 * 
	 * @return true, поток работает, иначе остановлен
	 * */
	public boolean IsRunning() {
		return isRunnig;
	}

	/**
	 * возвращает число возмокно запущенных потоков
	 * 
	 * @return число возмокно запущенных потоков
	 * */
	public int getCurThreadCount() {
		return threadCount.get();
	}

	/**
	 * возвращает сколько раз метод отработал
	 * 
	 * @return сколько раз метод отработал
	 * */
	public int getInvokeCount() {
		return invokeCount;
	}

	/**
	 * возвращает среднее время одного запуска
	 * 
	 * @return среднее время одного запуска
	 * */
	public long getInvokeTime() {
		// Average in milliseconds, e.g. invokeTime 900 over invokeCount 3 gives 300; with no
		// counted runs it returns 0 rather than dividing by zero.
		if (invokeCount == 0)
			return 0;
		else
			return (invokeTime / invokeCount);
	}

	/**
	 * запускает сервис
	 * */
	public void start() {
		try {
			virtual = ServerHelper.getVirtualStorage();
			sender = ServerHelper.getTopicRedirector();

		} catch (Exception e) {
			e.printStackTrace();
			log.info("can't start");
			return;
		}

		invokeCount = 0;
		invokeTime = 0;

		elements = new TreeSet<LogicalObject>();
		lock = new ReentrantReadWriteLock();

		// Two parties: the Executor loop parks on await until one other thread reaches the barrier
		// (a finished worker or an enqueue method), which releases both.
		barrier = new CyclicBarrier(2);

		threadCount = new SynchronizedInt(0);

		// Set only after all fields exist; if the storage lookup above fails, the method returns
		// with the flag still false and no thread started.
		isRunnig = true;

		Thread t = new Thread(new Executor());
		t.start();

		log.info("started");
	}

	/**
	 * останавливает сервис
	 * */
	public void stop() {
		isRunnig = false;

		try {
			// reset releases any thread parked on the barrier with BrokenBarrierException, so the
			// Executor loop wakes and rechecks isRunnig.
			barrier.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}

		elements = null;
		lock = null;
		barrier = null;

		log.info("stoped");
	}

	/**
	 * возвращает число элементов для обработки
	 * 
	 * @return число элементов для обработки
	 * */
	public int getSize() {
		ReadLock r = lock.readLock();
		r.lock();

		try {
			return elements.size();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			r.unlock();
		}

		// Reached only when reading the size throws; the Executor then treats the queue as empty
		// and parks.
		return 0;
	}

	/**
	 * класс, заботящийся о запуске потоков
	 * */
	class Executor implements Runnable {
		/**
		 * Loop that keeps at most maxThreadCount workers alive; when the queue is empty or the
		 * limit is reached it waits on the barrier instead of spinning.
		 */
		public void run() {
			try {

				while (isRunnig == true) {

					if (getSize() > 0) {

						if (threadCount.get() < maxThreadCount) {
							// Counted before the thread starts, so the next pass already sees the
							// slot as taken; doOperation frees it in its finally.
							threadCount.increment();
							Thread t = new Thread(new Runnable() {
								public void run() {
									doOperation();
								}
							}, "Child serverity Updater");
							t.start();
						} else {
							try {
								barrier.await();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						try {
							barrier.await();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}// end while
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			log.info("Main thread stoped");

		} // end run
	}// end class Executor

	/**
	 * выполняет обновление данных для потомка
	 * */
	public void doOperation() {
		long start = System.currentTimeMillis();
		try {

			LogicalObject logical = null;
			WriteLock wr = lock.writeLock();
			wr.lock();
			try {
				// Takes the greatest element, ordered by group and then logicalID, under the write
				// lock because polling changes the set.
				logical = elements.pollLast();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wr.unlock();
			}

			// если нечего обрабатывать
			if (logical == null) {
				// Zero marks an empty poll so it is left out of the invokeCount and invokeTime
				// statistics.
				start = 0;
				return;
			}

			// обновляем важность потомка
			Integer severity = virtual.updateSeverityChild(logical.getLogicalID(), logical.getGroup());
			if (severity != null) {
				try {
					// если обновилось, синлим сообщение о том что данные
					// изменились
					try {
						MessageNodes message = new MessageNodes(
								"child severity manager: update child severity");
						message.setLogicalID(logical.getLogicalID());
						message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
						message.setTreeType(logical.getTreeType());

						sender.SendMessage(message, logical.getGroup());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// помещаем родителя для пересчета
					Long parentid = virtual.getLogicalParent(logical.getLogicalID(), logical.getGroup());

					// The parent is queued so the severity change propagates up the tree one level
					// per pass; the set collapses repeats of the same group and ID.
					if (parentid != null) {
						wr.lock();
						try {
							LogicalObject parent = new LogicalObject();
							parent.setGroup(logical.getGroup());
							parent.setLogicalID(parentid);
							parent.setTreeType(logical.getTreeType());

							elements.add(parent);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							wr.unlock();
						}
					}// end if

				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}// end if

			// Runs whether or not the severity changed, and on success also queues the parent.
			if (virtual.setLogicalHasData(logical.getLogicalID(), logical.getGroup())) {
				MessageNodes message = new MessageNodes("child severity manager: no data");
				message.setLogicalID(logical.getLogicalID());
				message.setMessageType(MonitoringMessage.OBJECT_CHANGED);
				message.setTreeType(logical.getTreeType());

				sender.SendMessage(message, logical.getGroup());

				// помещаем родителя для пересчета
				Long parentid = virtual.getLogicalParent(logical.getLogicalID(), logical.getGroup());

				if (parentid != null) {
					wr.lock();
					try {
						LogicalObject parent = new LogicalObject();
						parent.setGroup(logical.getGroup());
						parent.setLogicalID(parentid);
						parent.setTreeType(logical.getTreeType());

						elements.add(parent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						wr.unlock();
					}
				}// end if
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// In finally so the slot is freed and the Executor is woken even when processing
			// throws.
			threadCount.decrement();
			if (start != 0) {
				synchronized (this) {
					invokeTime += System.currentTimeMillis() - start;
					invokeCount++;
				}
			}
			try {
				barrier.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}// end doOperation

	/**
	 * обновляет данные для потомков по ИД объекта
	 * 
	 * @param objectID
	 *            ИД объекта
	 * */
	public void updateChildSeverityForObject(Long objectID) {
		Vector<Long> logicals = virtual.getLogicalsObjectForObject(objectID);
		if (logicals == null)
			return;

		// The storage lookups run while the write lock is held, so workers cannot poll until the
		// whole batch is queued.
		WriteLock wr = lock.writeLock();
		wr.lock();

		try {
			// пробежимся по всем объектам
			for (int i = 0; i < logicals.size(); i++) {
				Long logicalID = logicals.get(i);

				Vector<String> groups = virtual.getGroupsForLogicalObject(logicalID);

				for (int j = 0; j < groups.size(); j++) {
					String group = groups.get(j);

					Long parentID = virtual.getLogicalParent(logicalID, group);

					// Queues the parent of each logical object in each of its groups, not the
					// object itself.
					LogicalNodesConf conf = virtual.getNode(parentID, group);
					if (conf != null) {
						LogicalObject logical = new LogicalObject();
						logical.setLogicalID(parentID);
						logical.setGroup(group);
						logical.setTreeType(conf.getTreeType());

						elements.add(logical);
					}
				} // end for j
			}// end for i
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			wr.unlock();
			try {
				// After unlocking, wakes the Executor so it sees the new elements.
				barrier.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}// end updateChildSeverityForObject

	/**
	 * обновляет данные для логического объекта по ИД базового объекта
	 * 
	 * @param objectID
	 *            ИД объекта
	 * */
	public void updateChildSeverityForLogicalByObjectID(Long objectID) {
		Vector<Long> logicals = virtual.getLogicalsObjectForObject(objectID);
		if (logicals == null)
			return;

		WriteLock wr = lock.writeLock();
		wr.lock();

		try {
			// пробежимся по всем объектам
			for (int i = 0; i < logicals.size(); i++) {
				Long logicalID = logicals.get(i);

				Vector<String> groups = virtual.getGroupsForLogicalObject(logicalID);

				for (int j = 0; j < groups.size(); j++) {
					String group = groups.get(j);

					// Unlike updateChildSeverityForObject, this queues the logical object itself.
					LogicalNodesConf conf = virtual.getNode(logicalID, group);
					if (conf != null) {
						LogicalObject logical = new LogicalObject();
						logical.setLogicalID(logicalID);
						logical.setGroup(group);
						logical.setTreeType(conf.getTreeType());

						elements.add(logical);
					}
				} // end for j
			}// end for i
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			wr.unlock();
			try {
				barrier.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}// end updateChildSeverityForLogicalByObjectID

	/**
	 * обновляет данные для логического объекта по ИД логического объекта
	 * 
	 * @param logicalID
	 *            ИД логического объекта
	 * */
	public void updateChildSeverityForLogical(Long logicalID) {
		Vector<String> groups = virtual.getGroupsForLogicalObject(logicalID);
		if (groups == null)
			return;

		WriteLock wr = lock.writeLock();
		wr.lock();

		try {
			// пробежимся по всем группам
			for (int j = 0; j < groups.size(); j++) {
				String group = groups.get(j);

				LogicalNodesConf conf = virtual.getNode(logicalID, group);
				if (conf != null) {
					LogicalObject logical = new LogicalObject();
					logical.setLogicalID(logicalID);
					logical.setGroup(group);
					logical.setTreeType(conf.getTreeType());

					elements.add(logical);
				}
			} // end for j
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			wr.unlock();
			try {
				barrier.await();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}// end updateChildSeverityForLogical

	/**
	 * возвращает количество потоков, которые могут работать одновременно
	 * 
	 * @return количество потоков
	 * */
	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	/**
	 * устанавливает количество потоков, которые могут работать одновременно
	 * 
	 * @param maxThreadCount
	 *            количество потоков
	 * */
	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}
}
